/*
 * Robolectric tests of the migrations run at app start. They cover which migrations are recorded
 * as done in the MIGRATIONS string set, that a pending one converts data once at the next restart,
 * and that one which fails stays pending while others complete.
 */
package ru.dorvatra.rhythmerr.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences
import ru.dorvatra.rhythmerr.app.AppTestSupport.restartApp
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.persistence.migration.LevelsToExerciseMigration
import ru.dorvatra.rhythmerr.persistence.migration.RemoveEasySightReadingSkills
import ru.dorvatra.rhythmerr.persistence.migration.StoreDifferentTemposForExerciseTypes

@RunWith(RobolectricTestRunner::class)
class MigrationsTest {

    /**
     * Key expected to hold the QUESTION_AND_ANSWER tempo once StoreDifferentTemposForExerciseTypes
     * has run.
     */
    private val tempoKey = Preferences.CURRENT_TEMPO_FOR_EXERCISE_TYPE_PREFIX + "QUESTION_AND_ANSWER"

    /** Leaves the given migrations pending, as after an upgrade from a version without them. */
    private fun upgradeFromVersionWithout(vararg names: String) {
        val done = preferences.sharedPreferences.getStringSet(Preferences.MIGRATIONS, emptySet())!!
        // Taking a name out of the done set makes the next restart treat that migration as
        // pending.
        preferences.sharedPreferences.edit().putStringSet(Preferences.MIGRATIONS, done - names.toSet()).commit()
    }

    @Test
    fun firstRunMarksAllDoneAndAnUpgradeConvertsOnce() {
        assertTrue(preferences.isMigrationDone(StoreDifferentTemposForExerciseTypes::class.java))
        assertTrue(preferences.isMigrationDone(LevelsToExerciseMigration::class.java))
        preferences.sharedPreferences.edit().putInt("current_level_tempo", 60).commit()
        // On a fresh install every migration is already marked done, so the old tempo key written
        // here is not converted.
        restartApp()
        assertFalse(preferences.sharedPreferences.contains(tempoKey))

        upgradeFromVersionWithout("StoreDifferentTemposForExerciseTypes")
        restartApp()
        // Now pending, the migration copies the old tempo 60 into the per-type key.
        assertEquals(60, preferences.getCurrentLevelTempo(ru.dorvatra.rhythmerr.game.levels.ExerciseType.QUESTION_AND_ANSWER, 0))

        preferences.sharedPreferences.edit().putInt("current_level_tempo", 80).commit()
        restartApp()
        // Marked done again, so the later value 80 is not copied and 60 stays.
        assertEquals(60, preferences.sharedPreferences.getInt(tempoKey, 0))
    }

    @Test
    fun aFailingMigrationIsRetriedAtTheNextStart() {
        upgradeFromVersionWithout("StoreDifferentTemposForExerciseTypes", "RemoveEasySightReadingSkills")
        // A string where a tempo is stored is expected to keep
        // StoreDifferentTemposForExerciseTypes from finishing, while RemoveEasySightReadingSkills
        // still runs and changes the skill.
        preferences.sharedPreferences.edit()
            .putString("current_level_tempo", "fast")
            .putString(Preferences.CURRENT_SKILL, "SIGHT_READING(figures=[F1]@4/4)")
            .commit()
        restartApp()
        assertTrue(preferences.isMigrationDone(RemoveEasySightReadingSkills::class.java))
        assertEquals("SIGHT_READING(figures=[F1, F2]@4/4)", preferences.currentSkillString)
        assertFalse(preferences.isMigrationDone(StoreDifferentTemposForExerciseTypes::class.java))

        // With an int tempo the retried migration is expected to succeed at this restart.
        preferences.sharedPreferences.edit().putInt("current_level_tempo", 70).commit()
        restartApp()
        assertEquals(70, preferences.sharedPreferences.getInt(tempoKey, 0))
        assertTrue(preferences.isMigrationDone(StoreDifferentTemposForExerciseTypes::class.java))
    }
}
