// Stand-in for Google Play Billing's data and parameter types (com.android.billingclient.api):
// purchases, product details and the builders of the requests the app sends.
package com.android.billingclient.api

import java.util.UUID

/** A purchase of one in-app product; the stand-in store makes none itself, only a test does. */
class Purchase(productId: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    /**
     * Unlike the library's PurchaseState, this one has no UNSPECIFIED_STATE (0).
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String> = listOf(productId)
    val skus: ArrayList<String> get() = ArrayList(products)
    val purchaseToken: String = UUID.randomUUID().toString()
    val orderId: String? = if (purchaseState == PurchaseState.PURCHASED) "GPA.$purchaseToken" else null
    val developerPayload: String = ""

    @Volatile
    var isAcknowledged = false
        internal set
}

class ProductDetails internal constructor(
    val productId: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(id: String) = apply { productId = id }

            fun setProductType(type: String) = apply { productType = type }

            /**
             * Builds even when id or type is left empty, where the library's builder throws
             * IllegalArgumentException.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()

        fun setProductList(list: List<Product>) = apply { productList = list }

        /**
         * Accepts an empty product list, which the library's builder rejects.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(type: String) = apply { productType = type }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(token: String) = apply { purchaseToken = token }

        /**
         * Builds without a token having been set, where the library throws.
         */
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(token: String) = apply { purchaseToken = token }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this

        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
