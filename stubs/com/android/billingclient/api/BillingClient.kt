// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, with the
// billing-ktx extensions): no store behind it. It connects at once, answers product queries for
// any requested in-app product id, owns no purchase and ends every purchase flow as cancelled by the user.
// Only a test may give it a purchase, through [BillingClient.ownedPurchases].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val products = if (isReady) params.productList.filter { it.productType == ProductType.INAPP } else emptyList()
        val details = products.map { product ->
            val micros = prices[product.productId] ?: DEFAULT_PRICE_MICROS
            ProductDetails(
                product.productId,
                ProductDetails.OneTimePurchaseOfferDetails(
                    NumberFormat.getCurrencyInstance(Locale.US).format(micros / 1_000_000.0),
                    micros,
                    "USD"
                )
            )
        }
        // Answers before returning, for every in-app id; Play Billing answers later and leaves out
        // ids the store does not sell.
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details)
    }

    /**
     * The flow is shown to no one: it returns OK and later tells the purchases-updated listener,
     * on the main thread, that the user cancelled it.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val launched = result(BillingResponseCode.OK)
        if (launched.responseCode == BillingResponseCode.OK) {
            Handler(Looper.getMainLooper()).post {
                listener?.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow cancelled"),
                    null
                )
            }
        }
        return launched
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = owned(params.purchaseToken)?.also { ownedPurchases.remove(it) }
        listener.onConsumeResponse(
            result(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK),
            params.purchaseToken
        )
    }

    internal fun queryPurchases(params: QueryPurchasesParams) = PurchasesResult(
        result(BillingResponseCode.OK),
        if (isReady && params.productType == ProductType.INAPP) ownedPurchases.toList() else emptyList()
    )

    internal fun acknowledge(params: AcknowledgePurchaseParams): BillingResult {
        val purchase = owned(params.purchaseToken) ?: return result(BillingResponseCode.ITEM_NOT_OWNED)
        purchase.isAcknowledged = true
        return result(BillingResponseCode.OK)
    }

    private fun owned(purchaseToken: String) =
        if (isReady) ownedPurchases.firstOrNull { it.purchaseToken == purchaseToken } else null

    /** Any call made while not connected answers SERVICE_DISCONNECTED. */
    private fun result(code: Int) =
        if (isReady) BillingResult(code, "") else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // Builds with no listener here; Play Billing's builder throws IllegalArgumentException
        // then.
        fun build() = BillingClient(listener)
    }

    companion object {
        private const val DEFAULT_PRICE_MICROS = 9_990_000L

        /** The store's price list, in US dollar micros; other ids get the default price. */
        private val prices = mapOf(
            "all_levels" to 2_990_000L,
            "lifetime_full_access" to 9_990_000L,
            "unlimited_practice_time" to 9_990_000L,
        )

        /** In-app purchases the user owns: none, unless a test adds one. */
        val ownedPurchases: MutableList<Purchase> = CopyOnWriteArrayList()

        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult = queryPurchases(params)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}
