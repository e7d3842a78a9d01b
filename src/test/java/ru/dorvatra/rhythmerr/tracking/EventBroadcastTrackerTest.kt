/*
 * Checks that EventBroadcastTracker passes events and errors on to a recording tracker, written as
 * category, name and property map. A timed event gains a duration property only the first time it
 * is tracked after timeEvent, measured on Robolectric's shadow clock. Errors and exceptions arrive
 * as ERROR events that carry the exception.
 */
package ru.dorvatra.rhythmerr.tracking

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventBroadcastTrackerTest {

    private val events = mutableListOf<String>()

    private val tracker = EventBroadcastTracker(listOf(object : AbstractEventTracker() {
        override fun trackEvent(category: Category, event: String, properties: EventProperties) {
            events += "$category $event ${properties.asMap()}"
        }

        override fun setSuperProperty(key: String, value: Any?) {}
    }))

    @Test
    fun timedEventReportsItsDurationOnce() {
        tracker.timeEvent("Viewed slide #1")
        // Moves the shadow clock 1500 ms, which the first event reports as a duration of 1.5 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        tracker.trackEvent(Category.ACTIVATION, "Viewed slide #1")
        // The repeat shows the timer is cleared once reported: its property map is empty.
        tracker.trackEvent(Category.ACTIVATION, "Viewed slide #1")

        assertEquals(
            listOf("ACTIVATION Viewed slide #1 {Duration, s=1.5}", "ACTIVATION Viewed slide #1 {}"),
            events
        )
    }

    @Test
    fun errorsAreSentAsErrorEventsWithTheException() {
        tracker.trackError("Unable to save state", IllegalStateException("full"), EventProperties.properties("state" to 1))
        // With no message given, the expected event name is the exception's own string.
        tracker.trackException(IllegalArgumentException())

        assertEquals(
            listOf(
                "ERROR Unable to save state {state=1, Exception=java.lang.IllegalStateException: full}",
                "ERROR java.lang.IllegalArgumentException {Exception=java.lang.IllegalArgumentException}"
            ),
            events
        )
    }
}
