// Stand-in for Google Play Billing's parameter classes (see BillingClient.kt): the members this app
// calls.
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            /**
             * Here a missing id or type becomes an empty string; Play Billing's build throws when
             * either is unset.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        /**
         * An empty list builds here; Play Billing's build throws on an empty list or mixed product
         * types.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Every purchase here is a subscription, so the product type plays no part. */
class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The account id and replacement mode are taken but play no part here. */
class BillingFlowParams private constructor(val productDetails: List<ProductDetails>, val oldPurchaseToken: String?) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            /**
             * The offer token is dropped here; Play Billing carries it into the purchase flow to
             * select the offer.
             */
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String) {
        class Builder {
            private var oldPurchaseToken = ""
            fun setOldPurchaseToken(purchaseToken: String) = apply { oldPurchaseToken = purchaseToken }
            fun setSubscriptionReplacementMode(mode: Int) = this
            fun build() = SubscriptionUpdateParams(oldPurchaseToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetails = listOf<ProductDetails>()
        private var oldPurchaseToken: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetails = list.map { it.productDetails } }
        fun setObfuscatedAccountId(accountId: String) = this
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { oldPurchaseToken = params.oldPurchaseToken }
        fun build() = BillingFlowParams(productDetails, oldPurchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
