/*
 * Checks two small plugins through the page bridge. The app name plugin must return the app's name
 * resource. Facebook's logEvent options must become SDK app events, which the test reads back from
 * the SDK's "Created app event" log lines by parsing the JSON between the first and last single
 * quotes.
 */
package com.pellaro

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The app name and Facebook analytics plugins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AppPluginsTest {
    private val page = Page()

    @Test
    fun appNameIsTheAppNameResource() {
        assertEquals("""{"appName":"Pellaro"}""", page.call("AppNamePlugin", "getAppName").getJSONObject("data").toString())
    }

    @Test
    fun facebookEventsCarryValueAndCurrencyOnlyWhenBothAreGiven() {
        // Facebook's SDK logs each app event that it creates.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val options = listOf(
            JSONObject().put("eventName", "subscribed").put("valueToSum", 4.99).put("currency", "EUR"),
            JSONObject().put("eventName", "scan_done").put("valueToSum", 1.0),
        )
        options.forEach { page.call("FacebookAnalyticsPlugin", "logEvent", it) }
        // Polls until exactly two creation lines are logged, since the SDK may log the events
        // after the plugin calls have returned.
        val created = page.await {
            ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("Created app event") }.takeIf { it.size == 2 }
        }.map { JSONObject(it.substringAfter("'").substringBeforeLast("'")) }

        assertEquals(listOf("subscribed", "scan_done"), created.map { it.getString("_eventName") })
        assertEquals(4.99, created[0].getDouble("_valueToSum"), 0.0)
        assertEquals("EUR", created[0].getString("fb_currency"))
        // The second event has a value but no currency, so neither field is set: value and
        // currency are added only when both are given.
        assertEquals(listOf(false, false), created.drop(1).flatMap { listOf(it.has("_valueToSum"), it.has("fb_currency")) })

        val missing = page.call("FacebookAnalyticsPlugin", "logEvent", JSONObject())
        assertEquals("Facebook Analytics: No eventName provided", missing.getJSONObject("error").getString("message"))
    }
}
