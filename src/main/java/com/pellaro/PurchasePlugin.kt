/*
 * Bridges Google Play Billing subscriptions to a Capacitor web layer. JavaScript calls setup,
 * getProductDetails and purchase, and results come back both as call resolutions and as events
 * named by PluginEvent. load builds one BillingClient whose update listener settles the single
 * pending purchase call and emits purchase events, while setup connects it and reconnects after
 * disconnects. getProductDetails must succeed before purchase, because purchase only finds
 * products cached by the latest successful query. On resume, owned subscriptions are queried
 * again, and the query waits through shouldFetchPurchases until setup has finished.
 */
package com.pellaro

import com.amplitude.experiment.util.toJSONObject
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode as ResponseCode
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AndroidPurchasePlugin")
class PurchasePlugin : Plugin() {

    /**
     * Created once in load; every other method dereferences it with !!, so load must run before
     * setup, queries or purchases.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set by a resume that arrives while setup is still pending, so that onBillingSetupFinished
     * runs the deferred fetch once and clears the flag.
     */
    private var shouldFetchPurchases = false
    /**
     * True only between a successful setup result and the next disconnect; decides whether a
     * resume fetches now or defers.
     */
    private var setupFinished = false
    /**
     * Holds the purchase call whose billing flow launched with OK; the update listener settles it
     * and then clears it.
     */
    private var pendingPurchaseCall: PluginCall? = null
    /**
     * Counts disconnects; nothing in this class resets it.
     */
    private var reconnectRetries = 0

    /**
     * Receives every purchase update from the client, including updates when no call is pending,
     * which then only emit events. An OK code with a null list falls into the last branch, so the
     * call is rejected and GENERIC_ERROR is sent.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == ResponseCode.OK && purchases != null) {
                pendingPurchaseCall?.resolve(
                    JSObject().put("purchaseResult", "SUCCESS")
                )
                // Each purchase gets its own success event, marked false for background handling,
                // unlike the resume fetch, which passes true.
                handlePurchases(purchases, false)
            } else if (billingResult.responseCode == ResponseCode.USER_CANCELED) {
                pendingPurchaseCall?.resolve(
                    JSObject().put("purchaseResult", "USER_CANCELLED")
                )
                notifyListeners(
                    PluginEvent.PURCHASE_NOTIFIER.value,
                    JSObject().put("status", PurchaseNotificationStatus.USER_CANCELLED)
                )
            } else {
                // The numeric response code becomes the rejection code as a string, for example 7
                // becomes "7".
                pendingPurchaseCall?.reject(
                    "BillingResult response code was ${billingResult.responseCode}",
                    billingResult.responseCode.toString()
                )
                notifyListeners(
                    PluginEvent.PURCHASE_NOTIFIER.value,
                    JSObject().put("status", PurchaseNotificationStatus.GENERIC_ERROR)
                )
            }
            // Cleared on every path so a later update cannot settle the same call twice.
            pendingPurchaseCall = null
        }

    /**
     * Cache of the latest successful product query; purchase looks products up here by productId.
     */
    private val productDetailsList = mutableListOf<ProductDetails>()

    /**
     * Runs at plugin load and again on each resume through handleOnResume. The first run only
     * builds the client; later runs, with a client already present, refresh owned purchases now if
     * setup succeeded, or flag them for after setup.
     */
    override fun load() {
        super.load()
        if (billingClient == null) {
            log("Initialize billing client")
            billingClient =
                BillingClient.newBuilder(activity.applicationContext)
                    .setListener(purchasesUpdatedListener).enablePendingPurchases()
                    .build()
        } else {
            log("onResume")
            if (setupFinished)
                fetchPurchases()
            else
                shouldFetchPurchases = true
        }
    }

    override fun handleOnResume() = load()

    @PluginMethod
    fun setup(call: PluginCall?) {
        // Resolves at once, before connecting, so the connection outcome reaches JavaScript only
        // through the billingSetupFinished event. A null call, as passed by the reconnect, skips
        // this resolve.
        call?.resolve()
        log("SETUP")
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                log("onBillingServiceDisconnected")
                // Cleared so that a resume during reconnection defers its fetch instead of
                // querying a disconnected client.
                setupFinished = false

                notifyListeners(
                    PluginEvent.BILLING_SERVICE_DISCONNECTED.value,
                    JSObject()
                )

                // The first three disconnects each start a new connection; from the fourth on,
                // none is started.
                reconnectRetries++
                if (reconnectRetries <= 3)
                    setup(null)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                log("onBillingSetupFinished ${billingResult.responseCode}")
                // Sent for every setup result, with status SUCCESS only for OK, and always with
                // the raw response code.
                notifyListeners(
                    PluginEvent.BILLING_SETUP_FINISHED.value,
                    JSObject()
                        .put(
                            "status",
                            if (billingResult.responseCode == ResponseCode.OK) "SUCCESS" else "ERROR"
                        )
                        .put("responseCode", billingResult.responseCode)
                )
                if (billingResult.responseCode == ResponseCode.OK) {
                    setupFinished = true
                    // Runs the fetch deferred by a resume that arrived before setup completed.
                    if (shouldFetchPurchases) {
                        shouldFetchPurchases = false
                        fetchPurchases()
                    }
                }
            }
        })
    }

    @PluginMethod
    fun getProductDetails(call: PluginCall) {
        // All requested ids are queried with the subscription product type.
        val productIds = call.getArray("productIds").toList<String>()
        log("getProductDetails: ${productIds.joinToString(",")}")
        val productsQueryParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map {
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(SUBS).build()
                    }
                )
                .build()

        if (billingClient!!.isFeatureSupported("fff").responseCode == -2) {
            call.reject("unsupported")
            return
        }

        billingClient!!.queryProductDetailsAsync(productsQueryParams) { billingResult, productDetailsList ->
            log("getProductDetails result: billingResult responseCode ${billingResult.responseCode} | received #products ${productDetailsList.size}")
            // On a failed query the call is rejected and the earlier cache is left untouched.
            if (billingResult.responseCode != ResponseCode.OK) {
                call.reject(
                    "BillingResponseCode ${billingResult.responseCode} ${billingResult.debugMessage}", billingResult.responseCode.toString()
                )
                return@queryProductDetailsAsync
            }

            // Replaced rather than appended, so purchase sees only products from the latest
            // successful query.
            this@PurchasePlugin.productDetailsList.clear()

            val productDetailsJson = mutableMapOf<String, JSObject>()
            productDetailsList.forEach { productDetails ->
                this@PurchasePlugin.productDetailsList.add(productDetails)
                // An offer with an offerId is treated as the introductory offer and one without as
                // the base plan; only the first of each is used.
                val freeTrialOffer = productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId != null }
                val offer = productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
                val productDetailsJSON = JSObject()
                // A product with no base-plan pricing phase is left out of the reply, but it was
                // already cached above, so purchase can still find it.
                val phase = offer?.pricingPhases?.pricingPhaseList?.firstOrNull() ?: return@forEach
                productDetailsJSON.put("productId", productDetails.productId)
                    .put("priceMicros", phase.priceAmountMicros)
                    .put("formattedPrice", phase.formattedPrice)
                    .put("currencyCode", phase.priceCurrencyCode)
                val phaseFreeTrial = freeTrialOffer?.pricingPhases?.pricingPhaseList?.firstOrNull()
                // introductoryOffer is included only when such an offer exists and has at least
                // one pricing phase.
                if (phaseFreeTrial != null) productDetailsJSON.put(
                    "introductoryOffer",
                    JSObject()
                        .put("formattedPrice", phaseFreeTrial.formattedPrice)
                        .put("billingPeriod", phaseFreeTrial.billingPeriod)
                        .put("billingCycleCount", phaseFreeTrial.billingCycleCount)
                )
                // Keyed by productId, so a repeated id keeps only its last entry.
                productDetailsJson[productDetails.productId] = productDetailsJSON
            }

            // The map is converted to a JSONObject and wrapped as a JSObject, giving
            // {productDetails: {<productId>: {...}}}.
            call.resolve(
                JSObject().put(
                    "productDetails",
                    JSObject.fromJSONObject(productDetailsJson.toJSONObject())
                )
            )
        }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val productId = call.getString("productId")
        val userId = call.getString("userId")
        // Optional; when given, the flow replaces the subscription that holds this token.
        val activePurchaseToken = call.getString("activePurchaseToken")

        if (productId != null && userId != null) {
            // Only products cached by getProductDetails can be bought; with an empty cache, every
            // purchase is rejected here.
            val productDetails = productDetailsList.firstOrNull { it.productId == productId }
            if (productDetails == null) {
                log("Product with productId $productId not found. Available productIds: ${productDetailsList.joinToString(",") { it.productId }}")
                call.reject("Product not found")
                return
            }
            // Takes the token of the first offer in the list, whichever kind of offer that is.
            val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (offerToken == null) {
                log("Offer token not found: Available offer tokens ${productDetails.subscriptionOfferDetails?.joinToString(",") { it.offerToken }}")
                call.reject("Offer token not found")
                return
            }

            // userId is passed to the flow as the account id.
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
                    )
                )
                .setObfuscatedAccountId(userId)

            if (activePurchaseToken != null) {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(activePurchaseToken).setSubscriptionReplacementMode(
                        1).build()
                )
            }

            val billingFlowParams = billingFlowParamsBuilder.build()
            val result = billingClient!!.launchBillingFlow(activity, billingFlowParams)
            log("Response code from launchBillingFlow: ${result.responseCode}")
            when (result.responseCode) {
                // OK means the billing screen opened; the outcome arrives later through
                // purchasesUpdatedListener, which settles this stored call.
                ResponseCode.OK -> pendingPurchaseCall = call
                ResponseCode.USER_CANCELED -> call.resolve(
                    JSObject().put(
                        "purchaseResult",
                        "USER_CANCELLED"
                    )
                )

                else -> call.reject(
                    "BillingResult response code was ${result.responseCode}",
                    result.responseCode.toString()
                )
            }
        } else
            call.reject("missing productId or userId")
    }

    /**
     * Queries owned subscriptions and reports each one as a purchase event marked for background
     * handling; a non-OK result is dropped without any event.
     */
    private fun fetchPurchases() {
        log("Fetch Purchases")
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(SUBS)
                .build(),
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
                    if (billingResult.responseCode == ResponseCode.OK) {
                        handlePurchases(purchases, true)
                    }
                }
            })
    }

    /**
     * Emits one purchaseNotifier event per purchase, so an empty list emits nothing. productId is
     * the purchase's first product, or null when it has none.
     */
    private fun handlePurchases(purchases: MutableList<Purchase>, shouldBeHandledInBackground: Boolean) {
        log("Handle Purchases: #purchases ${purchases.size}")
        purchases.forEach { purchase ->
            notifyListeners(
                PluginEvent.PURCHASE_NOTIFIER.value,
                JSObject()
                    .put("status", PurchaseNotificationStatus.PURCHASE_SUCCESS)
                    .put("productId", purchase.products.firstOrNull())
                    .put("purchaseToken", purchase.purchaseToken)
                    .put("isAcknowledged", purchase.isAcknowledged)
                    .put("shouldBeHandledInBackground", shouldBeHandledInBackground)
                    .put("purchaseState", when (purchase.purchaseState) {
                        // purchaseState 1 maps to PURCHASED and 2 to PENDING; any other value,
                        // such as 0, becomes UNKNOWN.
                        1 -> "PURCHASED"
                        2 -> "PENDING"
                        else -> "UNKNOWN"
                    })
            )
        }
    }

    /**
     * Writes to standard output with a [PURCHASE] prefix.
     */
    private fun log(message: String) {
        println("[PURCHASE] $message")
    }
}
