/*
 * Runs one-time upgrades of stored preferences, recording each finished migration in Preferences
 * so that it runs only once. applyIfNeeded walks the registry in order, creating each pending
 * migration by reflection. It passes itself to the migration, so the migration can reach
 * SharedPreferences, Preferences and the tracker. initWithAllCurrentMigrationDone marks every
 * registered migration done without running it.
 */
package ru.dorvatra.rhythmerr.persistence

import android.content.SharedPreferences

import com.google.firebase.crashlytics.FirebaseCrashlytics

import ru.dorvatra.rhythmerr.persistence.migration.CurrentFigureToSkills
import ru.dorvatra.rhythmerr.persistence.migration.LevelsToExerciseMigration
import ru.dorvatra.rhythmerr.persistence.migration.Migration
import ru.dorvatra.rhythmerr.persistence.migration.RemoveEasySightReadingSkills
import ru.dorvatra.rhythmerr.persistence.migration.StoreDifferentTemposForExerciseTypes
import ru.dorvatra.rhythmerr.persistence.migration.TrackNewLevelsAfter85IfAchieved
import ru.dorvatra.rhythmerr.tracking.EventTracker

class Migrations(private val preferences: Preferences, private val tracker: EventTracker) {

    companion object {
        /**
         * List order is run order, and each class needs a public no-argument constructor for
         * newInstance.
         */
        private val registry: List<Class<out Migration>> = listOf(
            LevelsToExerciseMigration::class.java,
            StoreDifferentTemposForExerciseTypes::class.java,
            CurrentFigureToSkills::class.java,
            RemoveEasySightReadingSkills::class.java,
            TrackNewLevelsAfter85IfAchieved::class.java
        )
    }

    /**
     * Afterwards, applyIfNeeded runs none of these classes.
     */
    fun initWithAllCurrentMigrationDone() {
        registry.forEach { migrationClass ->
            preferences.markMigrationDone(migrationClass)
        }
    }

    fun applyIfNeeded() {
        registry.forEach { migrationClass ->
            if (!preferences.isMigrationDone(migrationClass)) {
                // A failing migration stays unmarked, so it is retried on the next call, and later
                // migrations still run.
                try {
                    migrationClass.newInstance().upgradePreferences(this)
                    // Marked only after upgradePreferences returns without throwing.
                    preferences.markMigrationDone(migrationClass)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    fun sharedPreferences(): SharedPreferences = preferences.sharedPreferences

    fun preferences() = preferences

    fun tracker() = tracker
}
