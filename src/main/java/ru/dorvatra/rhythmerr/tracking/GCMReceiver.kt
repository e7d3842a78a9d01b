/*
 * Handles push intents by letting the Mixpanel receiver process them first, then copying the
 * extras into app state. Extras whose key starts with "mp_" are skipped. Extras named after an A/B
 * test force that test's segment, and every other string extra is saved as a string preference. An
 * exception from the Mixpanel step is tracked and not rethrown, so the copying still runs.
 */
package ru.dorvatra.rhythmerr.tracking

import android.content.Context
import android.content.Intent
import ru.dorvatra.rhythmerr.experiments.ABTest
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.persistence.Preferences
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class GCMReceiver : com.mixpanel.android.mpmetrics.GCMReceiver(),
    KoinComponent {

    private val preferences by inject<Preferences>()
    private val abTestManager by inject<AbTestManager>()

    override fun onReceive(context: Context, intent: Intent) {
        try {
            super.onReceive(context, intent)
        } catch (e: Exception) {
            get<EventTracker>().trackException(e)
        }
        intent.extras?.run {
            val keys = keySet()
            // Non-Mixpanel extras are stored as string preferences; segments are stored below as booleans
            keys
                .filterNot(Companion::isMpProperty)
                .filterNot { key -> ABTest.values().any { it.experimentName == key } }
                .forEach { key ->
                    getString(key)?.let { preferences.setStringValue(key, it) }
                }
            ABTest.values().forEach { abTest ->
                val experimentName = abTest.experimentName
                if (keys.contains(experimentName)) {
                    val segmentName = intent.getStringExtra(experimentName)
                    // A missing value, or any value other than "true" (ignoring case), becomes
                    // false.
                    abTestManager.forceAbTestSegment(abTest, segmentName.toBoolean())
                }
            }
        }
    }

    companion object {
        fun isMpProperty(key: String) = key.startsWith("mp_")
    }
}
