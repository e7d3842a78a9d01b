/*
 * Registers the preferences file named by Preferences.Companion with Android's key/value backup
 * through a SharedPreferencesBackupHelper, and logs each backup and restore pass before
 * BackupAgentHelper hands the data to that helper.
 */
package ru.dorvatra.rhythmerr.persistence;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class PreferencesBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, Preferences.Companion.getSTATE_FILE_NAME());
        // BackupAgentHelper routes restored entries to helpers by this key, so it has to stay the
        // same for data saved earlier to be restored.
        addHelper(Preferences.Companion.getSTATE_FILE_NAME(), helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        Log.i(getClass().getSimpleName(), "Backup");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {

        Log.i(getClass().getSimpleName(), String.format("onRestore (version %d)", appVersionCode));

        super.onRestore(data, appVersionCode, newState);
    }
}
