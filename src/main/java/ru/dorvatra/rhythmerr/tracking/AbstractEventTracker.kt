package ru.dorvatra.rhythmerr.tracking

import android.app.Activity
import android.content.Context
import ru.dorvatra.rhythmerr.iap.ProductInfo

/**
 * Base of the trackers, which send events and keep super properties. Errors, exceptions and
 * purchases are sent as events and metrics kept as super properties, unless a tracker overrides
 * them; the other calls do nothing here.
 */
abstract class AbstractEventTracker : EventTracker {

    override fun init(userIdentifier: String, context: Context) {}

    override fun trackError(message: String, throwable: Throwable?, properties: EventProperties) {
        val errorProperties = throwable?.let {
            EventProperties(properties.asMap() + ("Exception" to it.toString()))
        } ?: properties
        trackEvent(Category.ERROR, message, errorProperties)
    }

    override fun trackException(exception: Throwable) {
        trackError(exception.message ?: exception.javaClass.name, exception)
    }

    override fun setMetric(key: String, value: Any) {
        setSuperProperty(key, value)
    }

    // No tracker here keeps counters of the user
    override fun incrementMetric(key: String, value: Number) {}

    override fun timeEvent(event: String) {}

    override fun trackPurchase(productInfo: ProductInfo) {
        trackEvent(
            Category.ACTIVATION, "Purchased", EventProperties.properties(
                "Product" to productInfo.id,
                "Price" to productInfo.price,
                "Currency" to productInfo.currencyCode,
                "Price, USD" to productInfo.priceUSD
            )
        )
    }

    override fun activityStart(activity: Activity) {}

    override fun activityStop(activity: Activity) {}

    override fun flush() {}

    override fun release() {}
}
