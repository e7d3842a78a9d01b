package ru.dorvatra.rhythmerr.tracking

import android.app.Activity
import android.content.Context
import ru.dorvatra.rhythmerr.iap.ProductInfo

interface EventTracker {
    fun init(userIdentifier: String, context: Context)

    /**
     * The category decides whether trackers that pay per event send it.
     */
    fun trackEvent(category: Category, event: String, properties: EventProperties = EventProperties.empty)

    fun trackError(message: String, throwable: Throwable? = null, properties: EventProperties = EventProperties.empty)

    fun trackException(exception: Throwable)

    /**
     * Sent with every later event.
     */
    fun setSuperProperty(key: String, value: Any?)

    /**
     * A value describing the user, such as the current level.
     */
    fun setMetric(key: String, value: Any)

    /**
     * AbstractEventTracker ignores this; a tracker must override it to count.
     */
    fun incrementMetric(key: String, value: Number)

    /**
     * Starts a timer for the event; the next trackEvent of the same event reports its duration.
     */
    fun timeEvent(event: String)

    fun trackPurchase(productInfo: ProductInfo)

    fun activityStart(activity: Activity)

    fun activityStop(activity: Activity)

    /**
     * Sends whatever is queued.
     */
    fun flush()

    fun release()
}
