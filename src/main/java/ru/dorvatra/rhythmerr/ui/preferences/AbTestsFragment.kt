/*
 * Builds a settings screen with one checkbox per ABTest value. Each checkbox goes into the active
 * category if the injected AbTestManager lists that test among its active tests, and into the
 * disabled category otherwise. A checkbox starts from the manager's current feature state, and
 * toggling it forces the test's segment through the manager. The XML must be loaded before
 * initAbTestPreferences runs, because both categories are looked up from it.
 */
package ru.dorvatra.rhythmerr.ui.preferences

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.experiments.ABTest
import ru.dorvatra.rhythmerr.experiments.ABTesting
import ru.dorvatra.rhythmerr.experiments.AbTestManager

class AbTestsFragment : PreferenceFragment(), KoinComponent {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preference_ab_tests)
        initAbTestPreferences()
    }

    private fun initAbTestPreferences() {
        val manager: AbTestManager = get()
        // activeAbTests holds pairs and only their first element decides placement; the set makes
        // the per-test membership check cheap.
        val activeTests = manager.activeAbTests.map { it.first }.toSet()

        val screen = preferenceScreen
        // The cast throws if the key is missing from the XML or is not a category.
        val activeExperimentsCategory = screen.findPreference("category_active_ab_tests") as PreferenceCategory
        val disabledExperimentsCategory = screen.findPreference("category_disabled_ab_tests") as PreferenceCategory
        ABTest.values().forEach { abTest ->
            val abTestPreference = CheckBoxPreference(activity)
            abTestPreference.key = abTest.experimentName
            // replace strips every occurrence of the prefix, not only a leading one.
            abTestPreference.title = abTest.experimentName.replace(ABTesting.experimentNamePrefix, "")
            // The default is used only when nothing is stored yet under this key.
            abTestPreference.setDefaultValue(manager.isFeatureEnabled(abTest))
            // Returning true lets the checkbox persist the new state, and false rejects any
            // non-Boolean value.
            abTestPreference.setOnPreferenceChangeListener { _, newValue ->
                when (newValue) {
                    is Boolean -> { manager.forceAbTestSegment(abTest, newValue); true }
                    else -> false
                }
            }
            (if (abTest in activeTests) activeExperimentsCategory else disabledExperimentsCategory).addPreference(abTestPreference)
        }
    }
}
