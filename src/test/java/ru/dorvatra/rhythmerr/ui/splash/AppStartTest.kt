/*
 * Launches the app under Robolectric from the manifest's launcher activity and checks where its
 * start button leads: to latency calibration when no latency is stored or known for the device,
 * and to the skill test when a latency is stored. It also checks the order of the offline latency
 * lookup: the exact model and OS first, then other OS versions of the model, then the whole brand.
 * The next screen's title is polled, because the game sets it from its own threads.
 */
package ru.dorvatra.rhythmerr.ui.splash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.latency.LatencyValueRetriever
import ru.dorvatra.rhythmerr.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** Opens the manifest's launcher activity, presses its start button and opens the next screen. */
    private fun startFromLauncher(): Pair<Activity, Intent> {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the package manager, so the test starts whichever activity the
        // manifest names rather than a fixed class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(type, launch).setup().get()
        assertTrue(splash.findViewById<TextView>(R.id.appSummaryText)!!.text.contains("15"))

        splash.findViewById<Button>(R.id.startButton)!!.performClick()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get() to next
    }

    /** The game runs on its own threads: wait (bounded) until the screen shows the title. */
    private fun assertTitle(expected: Int, activity: Activity) {
        val actionBar = (activity as AppCompatActivity).supportActionBar!!
        // Up to 151 rounds, each a 20 ms real sleep plus 20 ms of main looper time; if the title
        // never matches, the assert below fails.
        for (i in 0..150) {
            if (actionBar.title == activity.getString(expected)) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertEquals(activity.getString(expected), actionBar.title)
    }

    @Test
    fun startLeadsToCalibrationOnADeviceWithNoStoredOrKnownLatency() {
        // The expected calibration intent rests on this brand having no row in the offline latency
        // table.
        ShadowBuild.setBrand("acme")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (main, intent) = startFromLauncher()
        assertEquals("CALIBRATE_LATENCY", intent.action)
        assertTitle(R.string.calibrate_device, main)
    }

    @Test
    fun startLeadsToLessonWhenLatencyIsStored() {
        ShadowBuild.setBrand("acme")
        Application.instance.preferences.soundLatencyMs = 120
        val (main, intent) = startFromLauncher()
        assertEquals(null, intent.action)
        assertTitle(R.string.skill_test_title, main)
    }

    @Test
    fun offlineLatencyPrefersTheDevicesOsThenItsModelThenItsBrand() {
        // audio_latency_db.csv: robolectric/robolectric on 15: 100, on 14: 120; robolectric/other on 15: 200
        ShadowBuild.setBrand("robolectric")
        ShadowBuild.setModel("robolectric")
        ShadowBuild.setVersionRelease("15")
        assertEquals(100, LatencyValueRetriever().lookupLatencyOffline())
        ShadowBuild.setVersionRelease("16")
        // OS 16 has no row, and the expected 110 is the mean of the model's 100 and 120.
        assertEquals(110, LatencyValueRetriever().lookupLatencyOffline())
        ShadowBuild.setModel("x1")
        // Model x1 has no row, and the expected 140 is the mean of all the brand's rows: (100 +
        // 120 + 200) / 3 = 140.
        assertEquals(140, LatencyValueRetriever().lookupLatencyOffline())
    }
}
