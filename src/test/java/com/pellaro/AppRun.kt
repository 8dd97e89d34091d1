package com.pellaro

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app and sends it the calls in the system property "calls", a JSON array of
 * [pluginId, methodName, options]; prints each call, its answer and every event. An addListener call
 * has no answer: the events it asks for are printed as they come. Run it with
 * mvn -B test -Dtest=AppRun -Dtest.redirectOutput=false -Dcalls='[...]'
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AppRun {
    @Test
    fun run() {
        val page = Page()
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        val events = mutableMapOf<String, String>()
        var printed = 0
        val print = {
            page.messages().drop(printed).forEach { message ->
                val event = events[message.getString("callbackId")]
                println(if (event == null) "<- $message" else "<- event $event ${message.optJSONObject("data")}")
            }
            printed = page.messages().size
        }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            println("-> $call")
            val (pluginId, methodName, options) = Triple(call.getString(0), call.getString(1), call.optJSONObject(2) ?: JSONObject())
            if (methodName == "addListener") {
                events[page.send(pluginId, methodName, options)] = options.optString("eventName")
            } else {
                page.call(pluginId, methodName, options)
            }
            print()
        }
        // Events that come late, e.g. Amplitude's session.
        runCatching { page.await(2_000) { null } }
        print()
    }
}
