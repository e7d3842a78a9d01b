/*
 * Tells the platform BackupManager that data changed whenever a shared preference it listens to
 * changes, so a backup can be scheduled.
 */
package ru.dorvatra.rhythmerr.persistence

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences

class PreferencesChangeListener(
    context: Context
) : SharedPreferences.OnSharedPreferenceChangeListener {


    internal val backupManager: BackupManager = BackupManager(context)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // The key is ignored, so any change or removal triggers the same call.
        backupManager.dataChanged()
    }
}
