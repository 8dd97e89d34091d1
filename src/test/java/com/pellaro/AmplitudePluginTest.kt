/*
 * Drives the Amplitude plugin through the page bridge under Robolectric, the way the page's
 * JavaScript would. It checks the plugin's answers, its events and what reaches the SDK's shared
 * identity store. Each test builds a fresh Page, and most call initialize first, because the other
 * methods reject with Not initialized until it succeeds. The tests cover logging with sessions and
 * device ids, the user id and its properties, experiment variants with their off fallback, and the
 * exact rejection text for each method.
 */
package com.pellaro

import com.amplitude.analytics.connector.AnalyticsConnector
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AmplitudePluginTest {
    private val page = Page()
    /**
     * Because this is a getter, each read fetches the current identity from the connector
     * instance, so the await below sees later updates.
     */
    private val identity get() = AnalyticsConnector.getInstance("\$default_instance").identityStore.getIdentity()

    /**
     * Every call goes to the same plugin id, and Page.call waits for the answer that has the
     * matching callback id.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = page.call("AmplitudePlugin", method, options)

    /**
     * initialize needs both keys. Its success is asserted here, so a failed setup stops the test
     * at once instead of showing up later as a Not initialized error.
     */
    private fun initialize() = assertTrue(
        call("initialize", JSONObject().put("analyticsApiKey", "test-key").put("experimentDeploymentKey", "local-deployment"))
            .getBoolean("success")
    )

    @Test
    fun loggedEventStartsASessionWhoseIdAndTheDeviceIdAreReadBack() {
        // The listener is added before anything is logged, so the sessionIdChanged event that
        // logging triggers is already being collected.
        val sessions = page.listen("AmplitudePlugin", "sessionIdChanged")
        initialize()
        assertTrue(call("logEvent", JSONObject().put("eventName", "app_opened")).getBoolean("success"))

        // The session id arrives as an event, so await keeps running the main looper until the
        // first one is there.
        val sessionId = page.await { sessions().firstOrNull() }.getLong("sessionId")
        assertTrue(sessionId > 0)
        // getSessionId must report the same id that the event carried.
        assertEquals(sessionId, call("getSessionId").getJSONObject("data").getLong("sessionId"))
        // The device id is there once the SDK has loaded its identity.
        page.await { call("getDeviceId").getJSONObject("data").optString("deviceId").ifEmpty { null } }

        assertTrue(call("setDeviceId", JSONObject().put("deviceId", "device-7")).getBoolean("success"))
        // The SDK applies a new device id on its own thread.
        page.await { call("getDeviceId").getJSONObject("data").getString("deviceId").takeIf { it == "device-7" } }
    }

    @Test
    fun userIdAndPropertiesReachTheAnalyticsIdentity() {
        initialize()
        assertTrue(call("setUserId", JSONObject().put("userId", "user-42")).getBoolean("success"))
        assertTrue(call("setUserProperties", JSONObject().put("properties", JSONObject().put("plan", "pro"))).getBoolean("success"))
        // Both values are checked in one predicate, so await keeps polling until the user id and
        // the plan property have both arrived.
        page.await { identity.takeIf { it.userId == "user-42" && it.userProperties["plan"] == "pro" } }
    }

    @Test
    fun fetchedExperimentsGiveEachFlagAVariantAndUnknownFlagsTheOffFallback() {
        initialize()
        // allVariants maps each flag key to the variant fetched for this user id and join date.
        val fetched = call("fetchExperiments", JSONObject().put("userId", "user-1").put("dateJoined", "2024-05-01"))
            .getJSONObject("data").getJSONObject("allVariants")
        // This deployment returns exactly two flags.
        assertEquals(setOf("paywall_layout", "onboarding_steps"), fetched.keys().asSequence().toSet())
        val steps = fetched.getJSONObject("onboarding_steps")
        // The payload must match the variant value: short must carry 3 steps and long 5 steps, and
        // any other value maps to null and fails.
        assertEquals(mapOf("short" to 3, "long" to 5)[steps.getString("value")], steps.getJSONObject("payload").getInt("steps"))

        val variant = call("getVariant", JSONObject().put("flag", "onboarding_steps")).getJSONObject("data")
        // getVariant must return the same variant as allVariants, compared as JSON text.
        assertEquals(steps.toString(), variant.toString())
        // The same user gets the same variants again.
        assertEquals(fetched.toString(), call("fetchExperiments", JSONObject().put("userId", "user-1").put("dateJoined", "2024-05-01"))
            .getJSONObject("data").getJSONObject("allVariants").toString())

        // A flag unknown to the deployment gives the value off with no payload, rather than an
        // error.
        val off = call("getVariant", JSONObject().put("flag", "no_such_flag")).getJSONObject("data")
        assertEquals("off", off.getString("value"))
        assertFalse(off.has("payload"))
    }

    @Test
    fun callsRejectWithoutTheirParameterOrBeforeInitialize() {
        // Each case pairs a method and its options with the exact error text. Cases that omit the
        // parameter get the parameter error even before initialize, so the parameter check comes
        // before the initialization check.
        val cases = listOf(
            "initialize" to JSONObject().put("analyticsApiKey", "test-key") to "[Amplitude] initialize Error: analyticsApiKey or experimentDeploymentKey not provided",
            "setUserId" to JSONObject() to "[Amplitude] setUserId Error: No userId provided",
            "setUserId" to JSONObject().put("userId", "u") to "[Amplitude] setUserId Error: Not initialized",
            "setUserProperties" to JSONObject() to "[Amplitude] setUserProperties Error: No properties provided",
            "setUserProperties" to JSONObject().put("properties", JSONObject()) to "[Amplitude] setUserProperties Error: Not initialized",
            "logEvent" to JSONObject() to "[Amplitude] logEvent Error: No event name provided",
            "logEvent" to JSONObject().put("eventName", "e") to "[Amplitude] logEvent Error: Not initialized",
            "getDeviceId" to JSONObject() to "[Amplitude] getDeviceId Error: Not initialized",
            "getSessionId" to JSONObject() to "[Amplitude] getSessionId Error: Not initialized",
            "setDeviceId" to JSONObject() to "[Amplitude] setDeviceId Error: No deviceId provided",
            "setDeviceId" to JSONObject().put("deviceId", "d") to "[Amplitude] setDeviceId Error: Not initialized",
            "fetchExperiments" to JSONObject() to "[Amplitude] Experiment not initialized",
            "getVariant" to JSONObject() to "[Amplitude] getVariant Error: No experiment flag provided",
            "getVariant" to JSONObject().put("flag", "paywall_layout") to "[Amplitude] Experiment not initialized",
        )
        // Each entry destructures into the (method, options) pair and the message. call(...) below
        // still resolves to the helper, because a Pair cannot be invoked.
        for ((call, message) in cases) {
            val answer = call(call.first, call.second)
            // The method name is the assertion message, so a failure shows which case broke.
            assertFalse(call.first, answer.getBoolean("success"))
            assertEquals(message, answer.getJSONObject("error").getString("message"))
        }
        // A deployment key with no deployment file fails the fetch.
        call("initialize", JSONObject().put("analyticsApiKey", "k").put("experimentDeploymentKey", "unknown"))
        val failed = call("fetchExperiments", JSONObject().put("userId", "u").put("dateJoined", "2024-05-01"))
        // Only the message prefix is fixed; the test does not pin what follows it.
        assertTrue(failed.getJSONObject("error").getString("message").startsWith("[Amplitude] Experiment user fetch failed"))
    }
}
