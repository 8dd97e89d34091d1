// Stand-in for Google Play Billing's product and purchase classes (see BillingClient.kt): the
// members this app calls.
package com.android.billingclient.api

import org.json.JSONArray

class ProductDetails private constructor(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
    )

    companion object {
        /** A catalogue entry: the product's offers, each with an optional offerId and its phases. */
        internal fun fromJson(productId: String, offers: JSONArray) = ProductDetails(productId, List(offers.length()) { i ->
            val offer = offers.getJSONObject(i)
            val offerId = offer.optString("offerId").ifEmpty { null }
            val phases = offer.getJSONArray("pricingPhases")
            // The offer token is made here from the product and offer ids, whereas Play Billing's
            // tokens are opaque strings from the store.
            SubscriptionOfferDetails(offerId, "$productId:${offerId ?: "base"}", PricingPhases(List(phases.length()) { j ->
                phases.getJSONObject(j).run {
                    PricingPhase(getString("formattedPrice"), getLong("priceAmountMicros"), getString("priceCurrencyCode"), getString("billingPeriod"), getInt("billingCycleCount"))
                }
            }))
        })
    }
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}
