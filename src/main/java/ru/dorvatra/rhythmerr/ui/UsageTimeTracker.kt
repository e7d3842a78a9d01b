/*
 * Measures each session's length on the uptime clock and adds it to a stored usage total. It
 * reports an activation event once that total passes 1 and 10 minutes. startSession records the
 * start and schedules one delayed job per checkpoint the total has not yet reached. endSession
 * adds the session's duration to the total, cancels pending jobs and reports any checkpoint the
 * new total exceeds. Calls are meant to pair as startSession, then endSession.
 */
package ru.dorvatra.rhythmerr.ui

import android.os.SystemClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tools.minutesToMilliseconds
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventTracker

class UsageTimeTracker(val preferences: Preferences,
                       val tracker: EventTracker,
                       val scopes: CoroutineScopes) : KoinComponent {
    companion object {
        /**
         * Uptime does not count deep sleep, so durations only cover time the device was awake.
         */
        private fun timestamp() = SystemClock.uptimeMillis()
        val spentTimeCheckPointsMinutes = listOf(1, 10)

        /**
         * Marks that no session is running; endSession adds no time while it is set.
         */
        val SESSION_STOPPED = Long.MIN_VALUE
    }

    /**
     * Keyed by checkpoint minutes; each job removes its own entry after reporting, so only
     * unreported checkpoints remain.
     */
    private val checkPointJobs = mutableMapOf<Int, Job>()

    // В миллисекундах. Нужно, чтобы узнать длительность текущей сессии.
    private var sessionStartTimestamp = SESSION_STOPPED

    fun startSession() {
        sessionStartTimestamp = timestamp()
        runCheckPointJob()
    }

    private fun runCheckPointJob() {
        val accumulatedUsageTimeMs = preferences.accumulatedUsageTimeMs

        // Delay is checkpoint minus stored total, e.g. a 30000 ms total gives 30000 ms for 1
        // minute and 570000 ms for 10. Checkpoints already reached give a delay of 0 or less and
        // are skipped.
        spentTimeCheckPointsMinutes
                .map { it to it.minutesToMilliseconds() - accumulatedUsageTimeMs }
                .filter { (_, delayMilliseconds) -> delayMilliseconds > 0 }
                .forEach { (minutes, delayMilliseconds) ->
                    checkPointJobs[minutes] = scopes.core.launch {
                        delay(delayMilliseconds)
                        trackSpentMinutes(minutes)
                        checkPointJobs.remove(minutes)
                    }
                }
    }

    private fun trackSpentMinutes(minutes: Int) {
        tracker.trackEvent(Category.ACTIVATION, "Spent $minutes ${if (minutes == 1) "minute" else "minutes"} with the app")
    }


    private fun cancelCheckPointJobs() {
        val accumulatedUsageTimeMs = preferences.accumulatedUsageTimeMs

        checkPointJobs.forEach { (minutes, job) ->
            job.cancel()
            // The total is read after endSession added this session, so a checkpoint passed while
            // its job was still pending is reported here.
            if (accumulatedUsageTimeMs > minutes.minutesToMilliseconds()) {
                trackSpentMinutes(minutes)
            }
        }

        checkPointJobs.clear()
    }

    fun endSession() {
        if (sessionStartTimestamp != SESSION_STOPPED) {
            val duration = timestamp() - sessionStartTimestamp
            preferences.addUsageTimeMs(duration)

            cancelCheckPointJobs()
        }

        // Resetting keeps a repeated endSession from adding the same duration twice.
        sessionStartTimestamp = SESSION_STOPPED
    }
}
