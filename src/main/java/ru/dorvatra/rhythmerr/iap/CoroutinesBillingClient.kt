/*
 * Wraps the Play Billing client in suspend functions for connecting, querying products and
 * purchases, launching a purchase flow and consuming purchases. Callback-based billing calls are
 * bridged with suspendCancellableCoroutine, and one shared helper turns each response code into a
 * normal resume, a BillingConnectionException or a BillingException. A purchase flow does not
 * return its result directly: it arrives later through onPurchasesUpdated, which resumes the
 * continuation stored in purchaseContinuation. That same callback also acknowledges any purchased
 * item that is not yet acknowledged. None of the query, flow or consume calls connects on its own,
 * so ensureConnected is expected to run before them.
 */
package ru.dorvatra.rhythmerr.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import java.io.Closeable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

/**
 * The class registers itself as the PurchasesUpdatedListener in the builder below, so every
 * purchase update from the billing client reaches onPurchasesUpdated here.
 */
class CoroutinesBillingClient(
    val context: Context,
) : KoinComponent, Closeable, PurchasesUpdatedListener {
    //region Dependencies
    private val tracker: EventTracker by inject()
    //endregion

    private val billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .setListener(this)
        .build()
    /**
     * Injected scope for work started from plain callbacks, namely reconnection and
     * acknowledgement, which cannot suspend in place.
     */
    private val scope: CoroutineScope by inject()
    /**
     * Holds at most one waiting launchBillingFlow caller. It is set in launchBillingFlow and is
     * cleared and resumed in onPurchasesUpdated.
     */
    private var purchaseContinuation: CancellableContinuation<List<Purchase>>? = null

    /**
     * Returns at once when the client is already ready. Otherwise it suspends until setup
     * finishes, and a failed setup is thrown as BillingConnectionException or BillingException.
     */
    suspend fun ensureConnected() {
        // BillingClient will create a connection if it does not exist
        if (!billingClient.isReady) {
            startConnection()
        }
    }

    private suspend fun startConnection() = suspendCancellableCoroutine<Unit> {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(response: BillingResult) {
                // Skips resuming when the waiting coroutine is no longer active, for example after
                // it was cancelled.
                if (!it.isActive) return
                it.handleErrorCodeAndResume(response)
            }

            override fun onBillingServiceDisconnected() {
                // This callback is not a suspend context, so the reconnection runs in the injected
                // scope. A failed reconnect is only tracked, not rethrown.
                scope.launch {
                    tracker.trackEvent(Category.DEBUG, "Billing service disconnected")
                    try {
                        ensureConnected()
                    } catch (e: Exception) {
                        tracker.trackError("Unable to restore connection to billing service", e)
                    }
                }
            }
        })
    }

    suspend fun launchBillingFlow(
        activity: Activity,
        productDetails: ProductDetails,
    ): List<Purchase> {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )
            .build()

        val result = billingClient.launchBillingFlow(activity, params)

        // A non-OK result means no purchase screen was shown, so the method fails here instead of
        // waiting for an update that will not come.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException(result)
        }

        // Any earlier flow that is still waiting is cancelled, so only the newest caller receives
        // the next purchase update.
        return suspendCancellableCoroutine { openSubContinuation ->
            purchaseContinuation?.cancel()
            purchaseContinuation = openSubContinuation
        }
    }

    private fun CancellableContinuation<Unit>.handleErrorCodeAndResume(response: BillingResult) {
        handleErrorCodeAndResume(response) {}
    }

    /**
     * An OK code resumes with the value of successBlock. SERVICE_DISCONNECTED fails the
     * continuation with BillingConnectionException. Any other code, or a null response, fails it
     * with BillingException.
     */
    private fun <T> CancellableContinuation<T>.handleErrorCodeAndResume(
        response: BillingResult?,
        successBlock: () -> T
    ) {
        return when (response?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                resume(successBlock())
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                resumeWithException(
                    BillingConnectionException(
                        "Service disconnected"
                    )
                )
            }
            else -> {
                resumeWithException(BillingException(response))
            }
        }
    }

    /**
     * Ends the connection only if the client is ready, so closing a client that never connected
     * does nothing.
     */
    override fun close() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    suspend fun queryProductDetails(
        product: InAppProduct
    ): ProductDetails? = suspendCancellableCoroutine {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(product.type.typeString())
                            .setProductId(product.productId)
                            .build()
                    )
                )
                .build()

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, productDetailsList ->
            // check billingResult
            // process returned productDetailsList
            it.handleErrorCodeAndResume(billingResult) {
                // Yields null unless exactly one product came back. For example, an unknown
                // product id gives an empty list, which becomes null.
                return@handleErrorCodeAndResume productDetailsList.singleOrNull()
            }
        }
    }

    suspend fun queryPurchases(type: InAppProductType): List<Purchase> {
        val result = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(type.typeString())
                .build()
        )

        // Sends the queried purchases through the same handler as live updates, so purchased but
        // unacknowledged items get acknowledged. If a billing flow is waiting, it is also resumed
        // with this result.
        onPurchasesUpdated(result.billingResult, result.purchasesList)

        return result.purchasesList
    }

    suspend fun consume(purchaseToken: String) = suspendCancellableCoroutine<Unit> {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            it.handleErrorCodeAndResume(billingResult)
        }
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are handled here; pending ones
     * are skipped. The acknowledgement runs asynchronously in the scope, and the event is tracked
     * right after it is launched.
     */
    override fun onPurchasesUpdated(response: BillingResult, purchases: List<Purchase>?) {
        purchases?.forEach {
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) {
                scope.launch {
                    // Acknowledge the purchase.
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(it.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                }
                tracker.trackEvent(
                    Category.ACTIVATION,
                    "Acknowledged purchase",
                    EventProperties.properties(
                        "sku" to it.products,
                        "orderId" to (it.orderId ?: ""),
                        "developerPayload" to it.developerPayload,
                    ),
                )
            }
        }
        purchaseContinuation?.let {
            // The field is cleared before resuming, so a later update cannot resume the same
            // continuation a second time.
            purchaseContinuation = null
            // With an OK code, a null purchase list becomes an empty list. Any non-OK code fails
            // the waiting launchBillingFlow caller with BillingException.
            it.handleErrorCodeAndResume(response) { purchases ?: emptyList() }
        }
    }
}
