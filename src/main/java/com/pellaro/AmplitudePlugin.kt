/*
 * Connects JavaScript calls from a Capacitor web layer to the Amplitude analytics and experiment
 * SDKs on Android. initialize must run first: it builds the analytics instance and the experiment
 * client and stores both in nullable fields, and every later method rejects the call while the
 * field it needs is still null. Event params and user properties go from JSObject through
 * convertToMap into the SDK. Experiment variants come back as JSObjects of value and payload. A
 * nested enrichment plugin reads the session id on each tracked event and pushes
 * "sessionIdChanged" to JS listeners when that id changes.
 */
package com.pellaro

import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.core.events.BaseEvent
import com.amplitude.experiment.Experiment
import com.amplitude.experiment.ExperimentClient
import com.amplitude.experiment.ExperimentConfig
import com.amplitude.experiment.ExperimentUser
import com.amplitude.experiment.Variant
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.LinkedHashMap

@CapacitorPlugin
class AmplitudePlugin : Plugin() {
    /**
     * Null until initialize succeeds; each analytics method checks it and rejects with "Not
     * initialized" while it is null.
     */
    private var amplitude: Amplitude? = null
    /**
     * Set by initialize and then replaced by the client that each successful fetchExperiments
     * returns.
     */
    private var experimentClient: ExperimentClient? = null

    @PluginMethod
    fun initialize(call: PluginCall) {
        val analyticsApiKey = call.getString("analyticsApiKey")
        val experimentDeploymentKey = call.getString("experimentDeploymentKey")
        // Both keys are required. Rejecting here returns before either field is assigned, so any
        // earlier initialization stays in place.
        if (analyticsApiKey == null || experimentDeploymentKey == null) {
            call.reject("[Amplitude] initialize Error: analyticsApiKey or experimentDeploymentKey not provided")
            return
        }
        println("[Amplitude] initialize")
        // 300_000 ms is five minutes, the gap after which a new session starts. minIdLength = 1
        // lowers the minimum accepted id length to one character.
        val analyticsConfig = Configuration(
            context = this.activity.applicationContext,
            apiKey = analyticsApiKey,
            minIdLength = 1,
            minTimeBetweenSessionsMillis = 300_000,
        )
        // Calling initialize again builds a fresh instance and overwrites the field. The session
        // notifier is always added, while the app version enricher and the user id are added only
        // when the call supplies them.
        amplitude = Amplitude(analyticsConfig).also {
            it.add(SessionIdChangeNotifierPlugin())
            call.getString("appVersion")?.let { appVersion ->
                it.add(AppVersionPlugin(appVersion = appVersion))
            }
            call.getString("userId")?.let { userId ->
                println("[Amplitude] with userId: $userId")
                it.setUserId(userId)
            }
        }
        // Exposures are tracked automatically, and variants are refetched when the Amplitude
        // identity changes, for example after setUserId.
        val experimentConfig = ExperimentConfig.builder()
            .automaticExposureTracking(true)
            .automaticFetchOnAmplitudeIdentityChange(true)
            .build()
        // Ties the experiment client to the Amplitude analytics SDK on the same application, using
        // the deployment key rather than the analytics key.
        experimentClient = Experiment.initializeWithAmplitudeAnalytics(
            application = this.activity.application,
            apiKey = experimentDeploymentKey,
            config = experimentConfig,
        )
        call.resolve()
    }

    @PluginMethod
    fun setUserId(call: PluginCall) {
        val userId = call.getString("userId")
        if (userId == null) {
            call.reject("[Amplitude] setUserId Error: No userId provided")
            return
        }
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] setUserId Error: Not initialized")
        } else {
            println("AMPLITUDE setUserId: $userId")
            amplitude.setUserId(userId)
            call.resolve()
        }
    }

    @PluginMethod
    fun setUserProperties(call: PluginCall) {
        val properties = call.getObject("properties")
        if (properties == null) {
            call.reject("[Amplitude] setUserProperties Error: No properties provided")
            return
        }
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] setUserProperties Error: Not initialized")
        } else {
            println("Amplitude setUserProperties")
            amplitude.identify(convertToMap(properties))
            call.resolve()
        }
    }

    @PluginMethod
    fun logEvent(call: PluginCall) {
        val eventName = call.getString("eventName")
        if (eventName == null) {
            call.reject("[Amplitude] logEvent Error: No event name provided")
            return
        }
        // A missing params object defaults to an empty JSObject, so track receives an empty map
        // rather than null.
        val params = call.getObject("params", JSObject())
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] logEvent Error: Not initialized")
        } else {
            println("AMPLITUDE logEvent: $eventName")
            amplitude.track(eventName, convertToMap(params))
            call.resolve()
        }
    }

    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] getDeviceId Error: Not initialized")
        } else {
            call.resolve(JSObject().put("deviceId", amplitude.getDeviceId()))
        }
    }

    @PluginMethod
    fun getSessionId(call: PluginCall) {
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] getSessionId Error: Not initialized")
        } else {
            call.resolve(JSObject().put("sessionId", amplitude.sessionId))
        }
    }

    @PluginMethod
    fun setDeviceId(call: PluginCall) {
        val deviceId = call.getString("deviceId")
        if (deviceId == null) {
            call.reject("[Amplitude] setDeviceId Error: No deviceId provided")
            return
        }
        val amplitude = this.amplitude
        if (amplitude == null) {
            call.reject("[Amplitude] setDeviceId Error: Not initialized")
        } else {
            amplitude.setDeviceId(deviceId)
            call.resolve()
        }
    }

    @PluginMethod
    fun fetchExperiments(call: PluginCall) {
        val userId = call.getString("userId")
        val dateJoined = call.getString("dateJoined")

        val experimentClient = this.experimentClient
        if (experimentClient == null) {
            call.reject("[Amplitude] Experiment not initialized")
            return
        }
        try {
            // A user is built only when both userId and dateJoined are present. If either is
            // missing, null is passed and fetch runs without an explicit user.
            val user = if (userId != null && dateJoined != null) {
                ExperimentUser.builder()
                    .userId(userId)
                    .userProperty("date_joined", dateJoined)
                    .build()
            } else {
                null
            }
            // get() blocks this call until the fetch future completes. Any exception thrown by
            // fetch or get lands in the catch below and rejects the call.
            val updatedClient: ExperimentClient = experimentClient.fetch(user = user).get()
            this.experimentClient = updatedClient
            val allVariantsData = JSObject()
            // Each flag key maps to its value and payload. For example, flag "a" with value "on"
            // becomes allVariants.a = {value: "on", payload: ...}.
            for ((key, value) in updatedClient.all()) {
                allVariantsData.put(key, JSObject().put("value", value.value).put("payload", value.payload))
            }
            call.resolve(JSObject().put("allVariants", allVariantsData))
        } catch (e: Exception) {
            e.printStackTrace()
            call.reject("[Amplitude] Experiment user fetch failed: ${e.message}")
        }
    }

    @PluginMethod
    fun getVariant(call: PluginCall) {
        val flagKey = call.getString("flag")
        if (flagKey == null) {
            call.reject("[Amplitude] getVariant Error: No experiment flag provided")
            return
        }
        val experimentClient = this.experimentClient
        if (experimentClient == null) {
            call.reject("[Amplitude] Experiment not initialized")
        } else {
            // Variant("off") is the fallback when the client holds no variant for the key, so an
            // unknown flag resolves with value "off".
            val variant = experimentClient.variant(flagKey, Variant("off"))
            val result = JSObject().put("value", variant.value).put("payload", variant.payload)
            call.resolve(result)
        }
    }

    /**
     * Copies each top-level key into an insertion-ordered map. Values are stored exactly as
     * JSObject.get returns them, so nested objects are not converted. A null input gives null.
     */
    private fun convertToMap(jsObject: JSObject?): Map<String, Any>? {
        if (jsObject == null) {
            return null
        }
        val map: MutableMap<String, Any> = LinkedHashMap()
        jsObject.keys().forEach { key -> map[key] = jsObject.get(key) }
        return map
    }

    // Notifies JS listeners whenever events start carrying a new session id.
    private inner class SessionIdChangeNotifierPlugin : com.amplitude.core.platform.Plugin {
        /**
         * The last session id reported to JS. It stays null until the first positive id is seen.
         */
        private var lastSessionId: Long? = null

        override lateinit var amplitude: com.amplitude.core.Amplitude

        override fun execute(event: BaseEvent): BaseEvent? {
            // Null or non-positive session ids are skipped. For events with ids 100, 100, 200,
            // listeners are notified twice: once for 100 and once for 200.
            if (event.sessionId != null && event.sessionId!! > 0) {
                val currentSessionId = event.sessionId
                if (lastSessionId == null || currentSessionId != lastSessionId) {
                    lastSessionId = currentSessionId
                    this@AmplitudePlugin.notifyListeners(
                        "sessionIdChanged",
                        JSObject().put("sessionId", currentSessionId!!)
                    )
                }
            }
            // The event is returned unchanged, so it continues through the pipeline whether or not
            // a notification was sent.
            return event
        }

        /**
         * Registering as Enrichment makes execute run on every tracked event.
         */
        override val type: com.amplitude.core.platform.Plugin.Type =
            com.amplitude.core.platform.Plugin.Type.Enrichment
    }
}
