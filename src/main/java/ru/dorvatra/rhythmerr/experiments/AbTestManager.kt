/*
 * Loads and caches an A/B segment for each ABTest when constructed. A segment already stored in
 * preferences is reused; otherwise an active test gets a freshly generated segment, which is then
 * persisted. After that, lookups read only the in-memory map, and forcing a segment updates both
 * the map and preferences.
 */
package ru.dorvatra.rhythmerr.experiments

import org.koin.core.component.KoinComponent
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.persistence.Preferences

class AbTestManager(val preferences: Preferences): KoinComponent {

    private val values = mutableMapOf<ABTest, Boolean>()

    init {
        ABTest.values().forEach { item ->
            val experimentName = item.experimentName
            var segment = preferences.getABTestSegmentValue(experimentName)
            // Inactive tests with no stored segment stay out of the map, so isFeatureEnabled
            // returns false for them.
            if (segment != null || item.state.isActive) {

                if (segment == null) {
                    // no stored segment yet: generate and persist one
                    segment = item.state.generateSegment()
                    Application.instance.preferences.setABTestSegmentValue(experimentName, segment)
                }

                values[item] = segment!!
            }
        }
    }

    val activeAbTests: List<Pair<ABTest, Boolean>> get() = values.toList()

    fun isFeatureEnabled(featureAbTest: ABTest) = values[featureAbTest] ?: false

    fun forceAbTestSegment(featureAbTest: ABTest, segment: Boolean) {
        values[featureAbTest] = segment
        Application.instance.preferences.setABTestSegmentValue(featureAbTest.experimentName, segment)
    }

    fun isActiveTest(abTest: ABTest) = values.containsKey(abTest)
}
