/*
 * Runs the Android purchase plugin through the page bridge against a BillingClient that the tests
 * steer through its static paid flag and disconnectService call. A purchaseNotifier listener is
 * added as each test's Page is built, so every purchase notice is collected in order and tests can
 * index into the list. Purchases go through setup and then getProductDetails. A product that was
 * not fetched this way is answered with Product not found.
 */
package com.pellaro

import com.android.billingclient.api.BillingClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class PurchasePluginTest {
    private val page = Page()
    /**
     * notices() rereads the page's messages on each call, so it always returns every notice
     * received so far, in order.
     */
    private val notices = page.listen("AndroidPurchasePlugin", "purchaseNotifier")

    private fun call(method: String, options: JSONObject = JSONObject()) = page.call("AndroidPurchasePlugin", method, options)

    private fun productDetails(vararg ids: String) =
        call("getProductDetails", JSONObject().put("productIds", JSONArray(ids))).getJSONObject("data").getJSONObject("productDetails")

    private fun purchase(productId: String, vararg extra: Pair<String, String>) =
        call("purchase", JSONObject().put("productId", productId).put("userId", "user-1").apply { extra.forEach { put(it.first, it.second) } })

    @After
    fun unpaid() {
        // paid is static, so leaving it true would let the next test's purchases succeed.
        BillingClient.paid = false
    }

    @Test
    fun setupFinishesAndProductDetailsGivePricesAndIntroductoryOffers() {
        val setupEvents = page.listen("AndroidPurchasePlugin", "billingSetupFinished")
        assertTrue(call("setup").getBoolean("success"))
        // The setup event carries the billing status name and response code 0.
        assertEquals("""{"status":"SUCCESS","responseCode":0}""", page.await { setupEvents().firstOrNull() }.toString())

        // not_in_catalogue has no details; it is simply absent from the result, not an error.
        val details = productDetails("premium_monthly", "premium_yearly", "premium_winback", "not_in_catalogue")
        // The winback product has no base offer, so it is left out.
        assertEquals(setOf("premium_monthly", "premium_yearly"), details.keys().asSequence().toSet())
        val monthly = details.getJSONObject("premium_monthly")
        // Prices are in micros: 4_990_000 / 1_000_000 = 4.99, which matches formattedPrice.
        assertEquals(4_990_000, monthly.getLong("priceMicros"))
        assertEquals("€4.99", monthly.getString("formattedPrice"))
        assertEquals("EUR", monthly.getString("currencyCode"))
        // The free first week shows up as introductoryOffer, with an ISO 8601 period of one week
        // and one billing cycle. A product without such an offer, like yearly, has no such key.
        assertEquals("""{"formattedPrice":"Free","billingPeriod":"P1W","billingCycleCount":1}""", monthly.getJSONObject("introductoryOffer").toString())
        assertFalse(details.getJSONObject("premium_yearly").has("introductoryOffer"))
    }

    @Test
    fun aDroppedBillingServiceIsAnnouncedAndSetUpAgain() {
        val setupEvents = page.listen("AndroidPurchasePlugin", "billingSetupFinished")
        val disconnections = page.listen("AndroidPurchasePlugin", "billingServiceDisconnected")
        call("setup")
        page.await { setupEvents().firstOrNull() }

        // Simulates the billing service dropping its connection.
        BillingClient.disconnectService()
        page.await { disconnections().firstOrNull() }
        // The plugin connects again by itself.
        assertEquals("SUCCESS", page.await { setupEvents().getOrNull(1) }.getString("status"))
    }

    @Test
    fun purchaseEndsUnboughtAndUnknownProductsAreRejected() {
        call("setup")
        productDetails("premium_monthly")
        assertEquals("Product not found", purchase("premium_weekly").getJSONObject("error").getString("message"))

        // With paid false, the purchase flow ends as USER_CANCELLED. The call itself succeeds with
        // that result, and a notice with the same status follows.
        assertEquals("USER_CANCELLED", purchase("premium_monthly").getJSONObject("data").getString("purchaseResult"))
        assertEquals("USER_CANCELLED", page.await { notices().firstOrNull() }.getString("status"))
    }

    @Test
    fun paidPurchaseIsNotifiedAndFetchedAgainOnResume() {
        BillingClient.paid = true
        call("setup")
        productDetails("premium_monthly", "premium_yearly")

        assertEquals("SUCCESS", purchase("premium_monthly").getJSONObject("data").getString("purchaseResult"))
        val bought = page.await { notices().firstOrNull() }
        assertEquals("PURCHASE_SUCCESS", bought.getString("status"))
        assertEquals("premium_monthly", bought.getString("productId"))
        assertEquals("PURCHASED", bought.getString("purchaseState"))
        // A purchase made in the foreground is flagged false here; the one fetched again on resume
        // below is flagged true.
        assertFalse(bought.getBoolean("shouldBeHandledInBackground"))

        // A subscription update replaces the active purchase.
        purchase("premium_yearly", "activePurchaseToken" to bought.getString("purchaseToken"))
        val updated = page.await { notices().getOrNull(1) }
        // The replacing purchase must carry its own token, different from the one it replaces.
        assertNotEquals(bought.getString("purchaseToken"), updated.getString("purchaseToken"))

        // Pausing and then resuming the activity makes the plugin query purchases again, which
        // produces a third notice.
        page.controller.pause().resume()
        val fetched = page.await { notices().getOrNull(2) }
        assertEquals(updated.getString("purchaseToken"), fetched.getString("purchaseToken"))
        assertTrue(fetched.getBoolean("shouldBeHandledInBackground"))
        // Exactly three notices, for the purchase, the update and the resume fetch, so the fetch
        // reports only the current purchase and not the replaced one.
        assertEquals(3, notices().size)
    }

    @Test
    fun callsRejectWithoutTheirParametersOrBeforeSetup() {
        // A missing userId is rejected before any billing call is made.
        assertEquals("missing productId or userId", call("purchase", JSONObject().put("productId", "premium_monthly")).getJSONObject("error").getString("message"))
        val notConnected = call("getProductDetails", JSONObject().put("productIds", JSONArray(listOf("premium_monthly"))))
        // Without setup, getProductDetails rejects with code -1. Nothing was fetched, so the
        // purchase then fails with Product not found.
        assertEquals("-1", notConnected.getJSONObject("error").getString("code"))
        assertEquals("Product not found", purchase("premium_monthly").getJSONObject("error").getString("message"))
    }
}
