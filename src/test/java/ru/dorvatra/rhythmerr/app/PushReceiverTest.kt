/*
 * Sends push broadcasts to the running app under Robolectric and checks what the receiver keeps. A
 * plain extra is stored as a preference, while mp_message is not stored. An extra named after an
 * A/B experiment forces that experiment's segment, and a later push overrides an earlier one.
 */
package ru.dorvatra.rhythmerr.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.experiments.ABTest
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.app.AppTestSupport.koin
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {

    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        // Runs the queued main-looper work so the receiver's effects are visible before any
        // assertion.
        AppTestSupport.idle()
    }

    @Test
    fun pushStoresItsExtrasAndForcesTheNamedSegment() {
        val experiment = ABTest.AA_TEST.experimentName
        push("promo" to "spring", "mp_message" to "Hello", experiment to "false")
        assertEquals("spring", preferences.getStringValue("promo"))
        assertFalse(preferences.sharedPreferences.contains("mp_message"))
        assertFalse(koin<AbTestManager>().isFeatureEnabled(ABTest.AA_TEST))

        // Pushing "true" after "false" shows the stored segment is replaced rather than kept from
        // the first push.
        push(experiment to "true")
        assertTrue(koin<AbTestManager>().isFeatureEnabled(ABTest.AA_TEST))
        assertEquals(true, preferences.getABTestSegmentValue(experiment))
    }
}
