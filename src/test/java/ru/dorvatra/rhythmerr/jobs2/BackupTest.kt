package ru.dorvatra.rhythmerr.jobs2

import android.app.backup.BackupManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBackupManager
import ru.dorvatra.rhythmerr.jobs2.Jobs2TestSupport.preferences

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun aChangedPreferenceAsksForABackup() {
        ShadowBackupManager.reset()
        val backupManager = shadowOf(BackupManager(RuntimeEnvironment.getApplication()))

        preferences.freeSessionRemainingMs = 60000
        preferences.markSurveyAsPassed("first")

        assertEquals(2, backupManager.dataChangedCount)
    }
}
