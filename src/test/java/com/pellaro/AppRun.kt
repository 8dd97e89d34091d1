package com.pellaro

import org.json.JSONArray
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
        var printed = 0
        val print = {
            page.messages().drop(printed).forEach { println("<- $it") }
            printed = page.messages().size
        }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            println("-> $call")
            val (pluginId, methodName, options) = Triple(call.getString(0), call.getString(1), call.optJSONObject(2) ?: org.json.JSONObject())
            if (methodName == "addListener") page.send(pluginId, methodName, options) else page.call(pluginId, methodName, options)
            print()
        }
        // Events that come late, e.g. Amplitude's session.
        runCatching { page.await(2_000) { null } }
        print()
    }
}
