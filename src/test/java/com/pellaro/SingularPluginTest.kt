/*
 * Checks that the Singular plugin forwards events, revenue, a custom user id and global properties
 * to the Singular SDK. It reads back the SDK's static events list, customUserId and
 * globalProperties. Because events is static, it is cleared as each Page is built, so each test
 * starts with an empty list and one test's events do not reach the next.
 */
package com.pellaro

import com.singular.sdk.Singular
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class SingularPluginTest {
    private val page = Page().also { Singular.events.clear() }

    private fun call(method: String, options: JSONObject) = page.call("SingularPlugin", method, options)

    @Test
    fun eventsRevenueUserIdAndGlobalPropertiesReachSingular() {
        call("event", JSONObject().put("name", "scan_done").put("params", JSONObject().put("pages", 3)))
        call("event", JSONObject().put("name", "app_opened"))
        call("trackRevenue", JSONObject().put("eventName", "subscribed").put("revenue", 4.99).put("params", JSONObject().put("plan", "monthly")))
        call("setCustomUserId", JSONObject().put("userId", "user-1"))
        call("setGlobalProperty", JSONObject().put("key", "tier").put("value", "pro"))

        // Each event prints as name, args, currency and revenue. Plain events have null currency
        // and revenue, an event sent without params gets {}, and the revenue event carries EUR
        // even though no currency was passed.
        assertEquals(
            listOf("scan_done {\"pages\":3} null null", "app_opened {} null null", "subscribed {\"plan\":\"monthly\"} EUR 4.99"),
            Singular.events.map { "${it.name} ${it.args} ${it.currency} ${it.revenue}" }
        )
        assertEquals("user-1", Singular.customUserId)
        assertEquals("pro", Singular.globalProperties["tier"])
    }

    @Test
    fun callsRejectWithoutTheirParameters() {
        val cases = listOf(
            "event" to JSONObject() to "No Event Name provided",
            "setCustomUserId" to JSONObject() to "Singular Error: setCustomUserId: No userId provided",
            "setGlobalProperty" to JSONObject().put("key", "tier") to "Singular Error: setGlobalProperty: key or value is null",
            "trackRevenue" to JSONObject().put("eventName", "subscribed") to "Singular Error: trackRevenue: eventName or revenue is null",
        )
        // Each case leaves out one required parameter, and the exact message for that method is
        // asserted, with the method name as the failure label.
        for ((call, message) in cases) {
            val answer = call(call.first, call.second)
            assertFalse(call.first, answer.getBoolean("success"))
            assertEquals(message, answer.getJSONObject("error").getString("message"))
        }
        // No rejected call may record an event.
        assertEquals(emptyList<Singular.Event>(), Singular.events)
    }
}
