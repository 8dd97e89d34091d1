// Stand-in for Google Play Billing, which Maven Central does not serve: the members this app calls.
// It answers unpaid: setup succeeds, product details come from the catalogue file
// assets/billing/catalogue.json, there are no purchases and a launched purchase ends unbought
// (USER_CANCELED). Only test code switches it to paid, where a launched purchase is bought, or
// drops the connection to the billing service.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import java.util.UUID
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context, listener!!)
    }

    private var connected = false
    private val purchases = mutableListOf<Purchase>()

    private fun result(code: Int = if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED) =
        BillingResult(code, if (code == BillingResponseCode.SERVICE_DISCONNECTED) "Service not connected" else "")

    private var stateListener: BillingClientStateListener? = null

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        stateListener = listener
        current = this
        listener.onBillingSetupFinished(result())
    }

    /** Every feature is supported once connected. */
    fun isFeatureSupported(feature: String) = result()

    /** The catalogue's subscriptions among the ids asked for; unknown ids are left out. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!connected) return listener.onProductDetailsResponse(result(), emptyList())
        val catalogue = context.assets.open("billing/catalogue.json").bufferedReader().use { JSONObject(it.readText()) }
        val found = params.productList.filter { it.productType == ProductType.SUBS && catalogue.has(it.productId) }
            .map { ProductDetails.fromJson(it.productId, catalogue.getJSONArray(it.productId)) }
        listener.onProductDetailsResponse(result(), found)
    }

    /**
     * The flow ends on the main thread once the caller has returned, as a real one ends on the
     * user's choice: bought when paid, else cancelled by the user.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return result()
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post { Handler(Looper.getMainLooper()).post {
            if (!paid) return@post listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            // A subscription update replaces the purchase that its old token names.
            purchases.removeAll { it.purchaseToken == params.oldPurchaseToken }
            val bought = Purchase(params.productDetails.map { it.productId }, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED, false)
            purchases += bought
            listener.onPurchasesUpdated(result(), mutableListOf(bought))
        } }
        return result()
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(), if (connected) purchases.toMutableList() else mutableListOf())
    }

    companion object {
        /** Unpaid unless a test switches it. */
        @VisibleForTesting
        @JvmStatic
        var paid = false

        private var current: BillingClient? = null

        /** The billing service goes away, as when the store app stops: the last connected client is told. */
        @VisibleForTesting
        @JvmStatic
        fun disconnectService() {
            val client = current ?: return
            client.connected = false
            client.stateListener?.onBillingServiceDisconnected()
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
