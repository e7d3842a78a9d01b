/*
 * Drives a debuggable build of the app through a hidden service menu. A timed pattern of touches
 * on the main toolbar opens the preferences screen with service headers. The menu's headers, the
 * sound and A/B-test pages, and the map's debug menu items are each checked by their effects on
 * preferences, billing and loaded samples. The last test checks that a tap pattern with too short
 * a final hold is logged as rejected and opens nothing. It also checks that a framework fragment
 * passed by intent is refused.
 */
package ru.dorvatra.rhythmerr.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.view.MotionEvent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.mw.SoundSampleHolder
import ru.dorvatra.rhythmerr.experiments.ABTest
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.app.AppTestSupport.idle
import ru.dorvatra.rhythmerr.app.AppTestSupport.koin
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences
import ru.dorvatra.rhythmerr.app.AppTestSupport.waitUntil
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.iap.InAppProduct
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.preferences.PreferencesActivity
import nl.igorski.lib.audio.nativeaudio.SampleManager
import nl.igorski.lib.audio.nativeaudio.SampledInstrument

/** A debug build: the manifest's debuggable flag is set before the app detects it. */
class DebugApplication : Application() {
    override fun onCreate() {
        // The flag is set before super.onCreate so that any debug check the app makes while
        // creating already sees a debuggable build.
        applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        super.onCreate()
    }
}

/**
 * Every test here runs with DebugApplication, so the debug-only menus exist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DebugApplication::class)
class ServiceMenuTest {

    /** Touches the toolbar's middle, where no button is. */
    private fun touch(view: View, downTime: Long, durationMs: Long) {
        // The middle of the toolbar is used so the touches reach the toolbar itself and not one of
        // its buttons.
        val (x, y) = view.width / 2f to view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
        // DOWN and UP share a position, and the UP event time is downTime + durationMs, so
        // durationMs is how long the press is held.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + durationMs, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and menus exist.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun clickHeader(preferencesActivity: PreferencesActivity, position: Int) = preferencesActivity.apply {
        shadowOf(listView).performItemClick(position)
        idle()
    }

    private fun openPreferences(): PreferencesActivity {
        val main = startMain()
        val toolbar = main.findViewById<View>(R.id.activity_toolbar)!!
        // Three short taps and a 4500 ms hold, 500 ms apart by down time; the last test shows the
        // same taps with a 3000 ms hold are rejected.
        touch(toolbar, 1000, 100)
        touch(toolbar, 1500, 200)
        touch(toolbar, 2000, 150)
        touch(toolbar, 2500, 4500)
        // nextStartedActivity returns the intent the tap pattern started; it is then built into a
        // real PreferencesActivity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PreferencesActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    }

    /**
     * The header's page is the activity's only fragment; single() throws if there are none or
     * several.
     */
    private fun PreferencesActivity.fragment() = fragmentManager.fragments.single() as PreferenceFragment

    @Test
    fun secretTapsOpenTheServiceMenuWhoseFirstHeaderUsesUpTheFreeTime() {
        // 600000 ms of free time is set so that dropping it to 0 shows the first header's effect.
        preferences.freeSessionRemainingMs = 600000
        val menu = openPreferences()
        // The header order fixed here is what the indices 0, 1 and 2 passed to clickHeader rely
        // on.
        assertEquals(
            listOf("Use up today's free time", menu.getString(R.string.configure_sound), "A/B tests"),
            (0 until menu.listAdapter.count).map { (menu.listAdapter.getItem(it) as PreferenceActivity.Header).getTitle(menu.resources) }
        )
        clickHeader(menu, 0)
        // Clicking the first header runs an action instead of opening a page, so no fragment is
        // added.
        assertTrue(menu.fragmentManager.fragments.isEmpty())
        assertEquals(0L, preferences.freeSessionRemainingMs)
    }

    @Test
    fun soundPreferencesChangeTheSamplesLoaded() {
        val sounds = clickHeader(openPreferences(), 1)
        // Each call builds a new SoundSampleHolder and reads the length of each named sample's
        // first element, so the sizes before and after a preference change can be compared.
        val loaded = { SoundSampleHolder(SampledInstrument()); listOf("BEAT", "METRONOME", "BEEP").map { SampleManager.getSample(it)!![0].size } }
        val before = loaded()
        (sounds.fragment().findPreference("pattern_sound") as ListPreference).value = "wooden"
        (sounds.fragment().findPreference("metronome_sound") as ListPreference).value = "wooden"
        val after = loaded()
        // Only pattern_sound and metronome_sound were changed, so the beat and metronome samples
        // differ while BEEP stays the same.
        assertNotEquals(before[0], after[0])
        assertNotEquals(before[1], after[1])
        assertEquals(before[2], after[2])
    }

    @Test
    fun abTestsAreListedByActivityAndForcedByTheirCheckbox() {
        val abTests = clickHeader(openPreferences(), 2)
        val test = ABTest.AA_TEST
        val checkbox = abTests.fragment().findPreference(test.experimentName) as CheckBoxPreference
        assertEquals("RRA А/A test", checkbox.title)
        // The checkbox opens showing the manager's current state, whichever segment it is.
        assertEquals(koin<AbTestManager>().isFeatureEnabled(test), checkbox.isChecked)
        val wasEnabled = checkbox.isChecked
        // Row 1 of the page's list is this experiment's checkbox; clicking it toggles both the
        // manager's state and the stored segment.
        shadowOf(abTests.fragment().view!!.findViewById<android.widget.ListView>(android.R.id.list)).performItemClick(1)
        assertEquals(!wasEnabled, koin<AbTestManager>().isFeatureEnabled(test))
        assertEquals(!wasEnabled, preferences.getABTestSegmentValue(test.experimentName))
    }

    @Test
    fun debugMenuActionsOfTheMap() {
        val main = startMain()
        // Going back moves the main screen to the map; waiting for the reset action makes sure the
        // map's debug menu is in place before any item is clicked.
        main.onBackPressed()
        waitUntil { R.id.action_reset_max_achieved_level in main.supportedActionIds }
        val menu = shadowOf(main)

        // An owned ALL_LEVELS purchase is recorded so that the cancel action has something to
        // remove.
        BillingClient.ownedPurchases += Purchase(InAppProduct.ALL_LEVELS.productId)
        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(menu.clickMenuItem(R.id.action_cancel_purchase))
        // The menu actions finish asynchronously, so each check waits for its effect instead of
        // asserting at once.
        waitUntil { BillingClient.ownedPurchases.isEmpty() }
        assertFalse(koin<InAppBillingManager>().isProductPurchased(InAppProduct.ALL_LEVELS))

        preferences.markSurveyAsPassed("first")
        menu.clickMenuItem(R.id.action_reset_surveys)
        waitUntil { preferences.passedSurveyIds.isEmpty() }

        preferences.maxFinishedSkillIndex = 3
        preferences.maxAchievedSkillString = "QUESTION_AND_ANSWER(figures=[F1]@4/4)"
        menu.clickMenuItem(R.id.action_reset_max_achieved_level)
        // Resetting the level writes -1 to the finished index and null to the achieved skill, not
        // just one of them.
        waitUntil { preferences.maxFinishedSkillIndex == -1 && preferences.maxAchievedSkillString == null }

        menu.clickMenuItem(R.id.action_preferences)
        waitUntil { menu.peekNextStartedActivity() != null }
        assertEquals(PreferencesActivity::class.java.name, menu.nextStartedActivity.component!!.className)
    }

    @Test
    fun otherTapsAreRejectedAndFragmentsOutsideTheAppRefused() {
        val main = startMain()
        val toolbar = main.findViewById<View>(R.id.activity_toolbar)!!
        // The log is cleared so that only events from this test's taps are searched.
        ShadowLog.clear()
        // Taps go down at 10000, 10500, 11000 and 11500 ms; the final hold of 3000 ms is too short
        // to open the menu.
        listOf(100L, 200L, 150L, 3000L).forEachIndexed { i, duration -> touch(toolbar, 10000L + 500 * i, duration) }
        assertNull(shadowOf(main).nextStartedActivity)
        val events = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
        // The rejection event lists the held durations in order, which helps when adjusting the
        // pattern.
        assertTrue(events.any { it.startsWith("Event Rejected service menu") && "taps=100, 200, 150, 3000" in it })
        // four more taps after a gap start a new sequence
        listOf(100L, 200L, 150L, 4500L).forEachIndexed { i, duration -> touch(toolbar, 30000L + 500 * i, duration) }
        // The second set starts at 30000 ms, long after the first, and its 4500 ms hold opens the
        // preferences.
        assertEquals(PreferencesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // EXTRA_SHOW_FRAGMENT names a framework fragment class here, not one of the app's pages.
        val intent = Intent(main, PreferencesActivity::class.java)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "android.preference.PreferenceFragment")
        val refused = runCatching { Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup() }
        // Building the activity with that extra must throw, so the fragment is refused instead of
        // shown.
        assertTrue(refused.isFailure)
    }
}
