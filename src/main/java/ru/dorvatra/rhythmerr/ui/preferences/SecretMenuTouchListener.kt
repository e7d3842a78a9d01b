/*
 * Watches touches for three short taps followed by one long press and runs secretAction when it
 * sees them; any other four-tap sequence is reported to the event tracker. The history is kept in
 * events as (down time, up time) pairs.
 */
package ru.dorvatra.rhythmerr.ui.preferences

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_UP
import android.view.View
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.tracking.Category.ACTIVATION
import ru.dorvatra.rhythmerr.tracking.EventProperties.Companion.properties
import ru.dorvatra.rhythmerr.tracking.EventTracker

class SecretMenuTouchListener(val secretAction: () -> Unit) : View.OnTouchListener, KoinComponent {
    val events = mutableListOf<Pair<Long, Long>>()
    val maxTimestampWindow = 2500L
    val shortTapMaxDuration = 700L
    val longTapMinDuration = 4000L

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // The history is cleared when a new touch starts more than 2500 ms after the last release;
        // for example, a release at 1000 and a new press at 3600 gives a gap of 2600, so the list
        // is reset.
        if (events.lastOrNull()?.run { event.downTime - second > maxTimestampWindow } == true) {
            events.clear()
        }
        when (event.actionMasked) {
            ACTION_UP -> {
                events += event.downTime to event.eventTime
                // The check runs only when the fourth tap is recorded.
                if (events.size == 4) {
                    val durations = events.map { it.second - it.first }
                    // For example, durations of 200, 300, 150 and 4500 ms satisfy both conditions
                    // and trigger the action.
                    val firstThreeShort = durations.take(3).all { it < shortTapMaxDuration }
                    val lastIsLong = durations.last() > longTapMinDuration
                    if (firstThreeShort && lastIsLong) {
                        secretAction()
                    } else {
                        get<EventTracker>().trackEvent(ACTIVATION, "Rejected service menu", properties("taps" to durations.joinToString()))
                    }
                }
                event?.let { v?.performClick() }
            }
        }
        // Returning false leaves the event unconsumed, so the view still gets its usual touch
        // handling.
        return false
    }

}
