/*
 * Robolectric tests of backup: that preference writes notify the backup manager, and that the
 * agent named in the manifest accepts a restore of the preferences' state file.
 */
package ru.dorvatra.rhythmerr.app

import android.app.backup.BackupAgent
import android.app.backup.BackupManager
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BackupDataEntity
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.ShadowBackupManager
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun aChangedPreferenceAsksForABackup() {
        // Clears the shadow's shared counters so that writes made earlier in the process are not
        // counted.
        ShadowBackupManager.reset()
        val backupManager = shadowOf(BackupManager(RuntimeEnvironment.getApplication()))

        preferences.freeSessionRemainingMs = 60000
        preferences.markSurveyAsPassed("first")

        // One dataChanged call is expected per write, so two for the two setters above.
        assertEquals(2, backupManager.dataChangedCount)
    }

    @Test
    fun theManifestsAgentRestoresABackupOfThePreferences() {
        val application = RuntimeEnvironment.getApplication()
        @Suppress("UNCHECKED_CAST")
        val agentClass = Class.forName(application.applicationInfo.backupAgentName) as Class<BackupAgent>
        val agent = Robolectric.buildBackupAgent(agentClass).create().get()
        // The entity key repeats the state file name on both sides of the colon; the three payload
        // bytes are only test content.
        val key = Preferences.STATE_FILE_NAME
        val data = BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("$key:$key", byteArrayOf(1, 2, 3))).build()
        val newState = ParcelFileDescriptor.open(File(application.filesDir, "newState"),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)

        // No assertion: the test passes when onRestore reads the entity and writes newState
        // without throwing.
        agent.onRestore(data, 1, newState)
    }
}
