/*
 * Opens a billing client for each unit of work, connects it, and closes it when the work ends.
 * Each session refreshes a cached set of purchased in-app products before and after the caller's
 * block. Purchase checks read that cache synchronously. A pending-purchase flag makes them start a
 * background refresh. Fire-and-forget sessions run in an injected coroutine scope and send
 * failures to the event tracker.
 */
package ru.dorvatra.rhythmerr.iap

import android.content.Context
import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prilevia.tools.VersionDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

class InAppBillingManager : KoinComponent {
    private val tracker by inject<EventTracker>()
    private val scope by inject<CoroutineScope>()
    private var cachedPurchasedProducts: Set<InAppProduct> = emptySet()
    private var hasPendingPurchases = false

    private val tag = javaClass.simpleName

    /**
     * Returns at once. Any Throwable from connecting, querying or the block is tracked instead of
     * reaching the caller.
     */
    fun runUiSafeBillingSession(block: suspend (BillingSession) -> Unit) {
        scope.launch {
            try {
                billingSession(block)
            } catch (e: Throwable) {
                tracker.trackError("Billing session failed", e)
            }
        }
    }

    /**
     * Purchases are queried again after the block so that the cache reflects what the block bought
     * or consumed. The block's result is passed through unchanged.
     */
    suspend fun <T> billingSession(block: suspend (BillingSession) -> T): T =
        withBillingClient {
            val session = BillingSession(this)
            queryAndCachePurchases(this)
            block(session).also {
                queryAndCachePurchases(this)
            }
        }

    private suspend fun queryAndCachePurchases(client: CoroutinesBillingClient) {
        client.queryPurchases(InAppProductType.INAPP).also { purchases ->
            cachePurchases(purchases)
        }
    }

    /**
     * Each call builds a new client, and use closes it on success or failure. Exceptions are
     * logged, then rethrown to the caller.
     */
    suspend fun <T> withBillingClient(block: suspend CoroutinesBillingClient.() -> T): T =
        CoroutinesBillingClient(get<Context>()).use { client ->
            try {
                client.ensureConnected()
                client.block()
            } catch (e: Exception) {
                Log.e(tag, "Billing client failed", e)
                throw e
            }
        }


    /**
     * Replaces both the cache and the flag in full. Purchases whose skus map to no known product
     * are dropped, and pending ones never count as purchased.
     */
    private fun cachePurchases(purchases: List<Purchase>) {
        cachedPurchasedProducts = purchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .mapNotNull { InAppProduct.byProductId(it.skus) }
            .toSet()
        hasPendingPurchases = purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }
    }

    inner class BillingSession(val billingClient: CoroutinesBillingClient) {

        internal suspend fun getProductDetails(product: InAppProduct) =
            billingClient.queryProductDetails(product)
                ?: throw BillingProductNotFoundException(product)

        suspend fun getProductInfo(product: InAppProduct) =
            ProductInfo(getProductDetails(product), product)

        suspend fun buyProduct(productInfo: ProductInfo) {
            try {
                // Product details are queried again rather than taken from productInfo. The
                // purchase is tracked only if launching the flow throws no BillingException.
                billingClient.launchBillingFlow(get(), getProductDetails(productInfo.product))
                tracker.trackPurchase(productInfo)
            } catch (e: BillingException) {
                tracker.trackEvent(
                    Category.ACTIVATION,
                    "Got error #${e.response?.responseCode} purchasing IAP",
                    EventProperties.properties("message" to (e.response?.debugMessage ?: ""))
                )
            }
        }

        suspend fun queryPurchaseHistory() = billingClient.queryPurchases(InAppProductType.INAPP)

        suspend fun consumeTestPurchases() {
            if (!VersionDetector.isDebugVersion()) return
            try {
                // Clearing first means checks report nothing purchased, even if a consume fails
                // part way through.
                cachedPurchasedProducts = emptySet()
                billingClient.queryPurchases(InAppProductType.INAPP)
                    .forEach { billingClient.consume(it.purchaseToken) }
            } catch (e: Exception) {
                Log.e(tag, "Error consuming product", e)
            }
        }
    }

    fun isPremiumFeaturePurchased(premiumFeature: PremiumFeature) =
        premiumFeature.accessProducts.any { isProductPurchased(it) }

    /**
     * Answers from the cache straight away, so a refresh started here only affects later calls.
     * Any exception yields false.
     */
    fun isProductPurchased(iap: InAppProduct): Boolean {
        try {
            // Pending purchases may have completed since the last query, so refresh the cache in the background
            if (hasPendingPurchases) scope.launch {
                withBillingClient { queryAndCachePurchases(this) }
            }
            return (iap in cachedPurchasedProducts)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(tag, e.localizedMessage, e)
            return false
        }
    }

}
