/*
 * Forwards each EventTracker call to the trackers in list order and keeps timed events' timers
 * here. timeEvent stores a start time per event name. The next trackEvent of that name takes the
 * timer out and adds the elapsed seconds before forwarding, so a later occurrence gets no
 * duration.
 */
package ru.dorvatra.rhythmerr.tracking

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import ru.dorvatra.rhythmerr.iap.ProductInfo

/**
 * The app's tracker: hands every call on to each of the trackers. Timed events are timed here, so
 * every tracker gets the same duration.
 */
class EventBroadcastTracker(
    private val trackers: List<EventTracker> = listOf(AppMetricaTracker(), SmartlookTracker())
) : EventTracker {

    /**
     * Start times in elapsedRealtime milliseconds, keyed by event name; a second timeEvent before
     * the event overwrites the first start.
     */
    private val eventStartTimesMs = ConcurrentHashMap<String, Long>()

    override fun init(userIdentifier: String, context: Context) =
        trackers.forEach { it.init(userIdentifier, context) }

    override fun trackEvent(category: Category, event: String, properties: EventProperties) {
        // The timer of a timed event is used once, by its next occurrence.
        val timedProperties = eventStartTimesMs.remove(event)?.let {
            // Example: a timer started at 10 000 ms and an event at 12 500 ms give "Duration, s" =
            // 2.5; a caller's property of that key is replaced, since the right side of + wins.
            EventProperties(properties.asMap() + (DURATION_PROPERTY to (SystemClock.elapsedRealtime() - it) / 1000.0))
        } ?: properties
        trackers.forEach { it.trackEvent(category, event, timedProperties) }
    }

    /**
     * Each tracker's own trackError reaches its own trackEvent, not this one, so an error carries
     * no duration and leaves any pending timer in place.
     */
    override fun trackError(message: String, throwable: Throwable?, properties: EventProperties) =
        trackers.forEach { it.trackError(message, throwable, properties) }

    override fun trackException(exception: Throwable) = trackers.forEach { it.trackException(exception) }

    override fun setSuperProperty(key: String, value: Any?) = trackers.forEach { it.setSuperProperty(key, value) }

    override fun setMetric(key: String, value: Any) = trackers.forEach { it.setMetric(key, value) }

    override fun incrementMetric(key: String, value: Number) = trackers.forEach { it.incrementMetric(key, value) }

    override fun timeEvent(event: String) {
        eventStartTimesMs[event] = SystemClock.elapsedRealtime()
    }

    override fun trackPurchase(productInfo: ProductInfo) = trackers.forEach { it.trackPurchase(productInfo) }

    override fun activityStart(activity: Activity) = trackers.forEach { it.activityStart(activity) }

    override fun activityStop(activity: Activity) = trackers.forEach { it.activityStop(activity) }

    override fun flush() = trackers.forEach { it.flush() }

    override fun release() = trackers.forEach { it.release() }

    companion object {
        const val DURATION_PROPERTY = "Duration, s"
    }
}
