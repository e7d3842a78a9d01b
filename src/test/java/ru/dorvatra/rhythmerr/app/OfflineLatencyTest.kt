/*
 * Tests the offline latency lookup, which is chosen by Build brand, model and release as set
 * through ShadowBuild.
 */
package ru.dorvatra.rhythmerr.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import ru.dorvatra.rhythmerr.audio.latency.LatencyValueRetriever
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.ui.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class OfflineLatencyTest {

    @Test
    fun splashStoresTheLatencyOfAKnownDeviceOnly() {
        ShadowBuild.setBrand("robolectric")
        ShadowBuild.setModel("robolectric")
        ShadowBuild.setVersionRelease("15")
        // The splash is expected to store 100 ms for this brand, model and release.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(100L, preferences.soundLatencyMs)

        preferences.sharedPreferences.edit().remove(Preferences.SOUND_LATENCY).commit()
        // For brand acme the splash must leave SOUND_LATENCY absent rather than write any value.
        ShadowBuild.setBrand("acme")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertFalse(preferences.sharedPreferences.contains(Preferences.SOUND_LATENCY))
    }

    @Test
    fun lessSpecificMatchesAverageTheirRows() {
        // The brand differs in case from the first test; the lookup is expected to give 110 here
        // and 140 once the model is changed.
        ShadowBuild.setBrand("Robolectric")
        ShadowBuild.setModel("robolectric")
        ShadowBuild.setVersionRelease("13")
        assertEquals(110, LatencyValueRetriever().lookupLatencyOffline())
        ShadowBuild.setModel("x1")
        assertEquals(140, LatencyValueRetriever().lookupLatencyOffline())
    }
}
