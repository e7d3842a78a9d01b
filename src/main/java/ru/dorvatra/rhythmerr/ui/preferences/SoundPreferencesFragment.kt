/*
 * Shows the sound settings screen defined entirely by the preference_sound XML, with no setup done
 * at runtime.
 */
package ru.dorvatra.rhythmerr.ui.preferences

import android.os.Bundle
import android.preference.PreferenceFragment
import org.koin.core.component.KoinComponent
import ru.dorvatra.rhythmerr.R

class SoundPreferencesFragment : PreferenceFragment(), KoinComponent {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preference_sound)
    }
}
