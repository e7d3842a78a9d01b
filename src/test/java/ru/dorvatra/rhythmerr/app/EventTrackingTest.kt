/*
 * Robolectric tests of tracking in the running app. AppMetrica events are read back from the log,
 * Smartlook recording through its static isRecording, and usage time through preferences.
 */
package ru.dorvatra.rhythmerr.app

import android.view.View
import com.smartlook.sdk.smartlook.Smartlook
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences
import ru.dorvatra.rhythmerr.app.AppTestSupport.waitUntil
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.SmartlookTracker
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    /**
     * Each tracked event is matched by a logged message that starts with "Event " and the event
     * name.
     */
    private fun appMetricaEvents() = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }

    @Test
    fun theAppsEventsReachAppMetricaWhileSmartlookWaitsForRemoteConfig() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.startButton)!!.performClick()

        val events = appMetricaEvents()
        assertTrue(events.any { it.startsWith("Event Launched first time") })
        assertTrue(events.any { it.startsWith("Event Showed splash screen") })
        assertTrue(events.any { it.startsWith("Event ${CoreEventNames.PRESSED_START_ON_SPLASH_SCREEN}") })
        // With the default Settings, Smartlook is expected not to record even after the start
        // event.
        assertFalse(Smartlook.isRecording())
    }

    @Test
    fun smartlookRecordsFromItsTriggerEventOnInExpensiveCategoriesOnly() {
        // Replaces the Settings single so that session recording is on for the tracker built
        // below.
        loadKoinModules(module(override = true) {
            single<Settings> { object : Settings() { override val isRecordSessionVideo = true } }
        })
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val tracker = SmartlookTracker().apply { init("user", AppTestSupport.koin()) }
        val trigger = CoreEventNames.PRESSED_START_ON_SPLASH_SCREEN

        tracker.trackEvent(Category.ACTIVATION, "Showed splash screen")
        // The trigger in TRAINING, whose isEnabledWhenExpensive is false, must not start
        // recording; the same event in ACTIVATION must.
        tracker.trackEvent(Category.TRAINING, trigger)
        assertFalse(Smartlook.isRecording())
        tracker.trackEvent(Category.ACTIVATION, trigger)
        assertTrue(Smartlook.isRecording())
    }

    @Test
    fun usageTimeIsAddedPerSessionAndItsCheckpointsTracked() {
        // Starts 100 ms short of one minute of stored usage, so the one-minute event is expected
        // soon after the activity starts.
        preferences.sharedPreferences.edit().putLong(Preferences.USAGE_TIME_ACC_MS, 59_900).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { appMetricaEvents().any { it.startsWith("Event Spent 1 minute with the app") } }

        // Thirty seconds pass before the stop, which should bring the stored total to at least 89
        // 900 ms, and only one "Spent" event may be logged in the whole test.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        main.pause().stop()
        waitUntil { preferences.accumulatedUsageTimeMs >= 89_900 }
        assertEquals(1, appMetricaEvents().count { it.startsWith("Event Spent") })
    }
}
