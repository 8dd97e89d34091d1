// Stand-in for Amplitude Experiment's JSON helper (the SDK is not served on Maven Central).
package com.amplitude.experiment.util

import org.json.JSONObject

/** Nested maps and lists become JSON objects and arrays. */
fun Map<String, Any?>.toJSONObject(): JSONObject = JSONObject(this)
