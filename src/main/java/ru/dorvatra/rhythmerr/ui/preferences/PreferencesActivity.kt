/*
 * Shows settings headers loaded from XML and limits which fragments may open. Clicking one
 * particular header zeroes the remaining free-session time before the normal header handling runs.
 */
package ru.dorvatra.rhythmerr.ui.preferences

import android.preference.PreferenceActivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.persistence.Preferences

class PreferencesActivity : PreferenceActivity(), KoinComponent {
    override fun onBuildHeaders(target: MutableList<Header>) {
        loadHeadersFromResource(R.xml.preference_headers, target)
    }

    fun addInfoHeader(target: MutableList<Header>, param: String, value: String) {
        target.add(Header().apply { title = "$param: $value" })
    }

    /**
     * A fragment is accepted only if its class name contains this activity's package name, so any
     * fragment in this package passes, and with no package every fragment is rejected.
     */
    override fun isValidFragment(fragmentName: String): Boolean =
            javaClass.`package`?.name?.let { fragmentName.contains(it) } ?: false

    override fun onHeaderClick(header: Header, position: Int) {
        // The reset happens before super, so the stored value is already zero when the header's
        // normal handling begins.
        if (header.id == R.id.zero_free_time.toLong()) {
            get<Preferences>().freeSessionRemainingMs = 0
        }
        super.onHeaderClick(header, position)
    }
}
