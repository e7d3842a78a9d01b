/*
 * Wraps one SharedPreferences instance in typed properties. Each getter reads a fixed key and
 * falls back to a default, and each setter goes through edit, which writes one change per call. A
 * few values get extra handling: the sound latency only counts on the device and OS release it was
 * saved on, usage time starts at zero on a first run, and practice minutes are worked out from
 * stored milliseconds. Counters and sets such as usage time, practice time, surveys and migrations
 * are read, changed and written back. Callers can also store their own string keys and A/B flags
 * in the same namespace.
 */
package ru.dorvatra.rhythmerr.persistence

import android.content.SharedPreferences
import android.os.Build

import com.prilevia.tools.VersionDetector

import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.persistence.migration.Migration
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus

/**
 * App settings
 */
class Preferences(
    internal val sharedPreferences: SharedPreferences
) {

    /**
     * Current user ID, empty if it has not been set yet.
     */
    var userId: String
        get() = sharedPreferences.getString(USER_ID, null).orEmpty()
        set(value) {
            edit {
                it.putString(USER_ID, value)
            }
        }

    /**
     * Indicates if its first time the app is launched
     */
    val isFirstRun: Boolean = userId.isEmpty()
    /**
     * returns true if the app pre-test has finished
     */
    var preTestHasFinished: Boolean
        get() = sharedPreferences.getBoolean(PRETEST_HAS_FINISHED, false)
        set(preTestHasFinished) {
            edit {
                it.putBoolean(PRETEST_HAS_FINISHED, preTestHasFinished)
            }
        }

    /**
     * Gathers all puts from block into one editor and applies them together. apply() updates the
     * in-memory values at once and writes to disk in the background, so a getter called right
     * after sees the new value.
     */
    private fun edit(block: (editor: SharedPreferences.Editor) -> Unit) {
        val editor = sharedPreferences.edit()
        block(editor)
        editor.apply()
    }

    /**
     * Calibrated latency; only valid on the same device and OS release it was measured on.
     */
    var soundLatencyMs: Long
        get() {
            // A missing descriptor reads as null and never matches the current one, so a value
            // that was never calibrated also yields 0.
            val savedSystemDescriptor = sharedPreferences.getString(SOUND_LATENCY_CALIBRATION_SYSTEM, null)
            // Any change in manufacturer, model or OS release, such as an OS update, makes the
            // stored latency read as 0 until it is calibrated again.
            if (systemDescriptor != savedSystemDescriptor) {
                return 0
            }
            return sharedPreferences.getLong(SOUND_LATENCY, 0)
        }

        set(value) = edit {
            // Saves the latency together with the app version code and device descriptor that the
            // getter and soundLatencyCalibrationVersionCode check later.
            it.putLong(SOUND_LATENCY, value)
                .putLong(SOUND_LATENCY_CALIBRATION_VERSION_CODE, VersionDetector.getVersionCode())
                .putString(SOUND_LATENCY_CALIBRATION_SYSTEM, systemDescriptor)
        }

    /**
     * Joins manufacturer, model and OS release with slashes and rebuilds the string on each
     * access.
     */
    private val systemDescriptor: String
        get() = "%s/%s/%s".format(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)

    /**
     * Returns version code of the app version at the moment
     * when latency preference was last measured. Returns zero if unknown.
     */
    val soundLatencyCalibrationVersionCode: Long
        get() {
            // This is not checked against the device descriptor, so it can stay non-zero while
            // soundLatencyMs reads 0.
            return sharedPreferences.getLong(SOUND_LATENCY_CALIBRATION_VERSION_CODE, 0)
        }
    /**
     * When the current free training session was started
     */
    var freeSessionStartTimestamp: Long
        get() {
            return sharedPreferences.getLong(FREE_SESSION_START_TIMESTAMP, 0)
        }
        set(timestamp) {
            edit {
                it.putLong(FREE_SESSION_START_TIMESTAMP, timestamp)
            }
        }

    /**
     * Amount of time remaining in the current free training session
     */
    var freeSessionRemainingMs: Long
        get() {
            return sharedPreferences.getLong(FREE_SESSION_REMAINING_MS, 0)
        }
        set(ms) {
            edit {
                it.putLong(FREE_SESSION_REMAINING_MS, ms)
            }
        }

    var accumulatedUsageTimeMs: Long
        get() {
            // A missing value reads as negative; on the first run counting starts from zero
            val value = sharedPreferences.getLong(USAGE_TIME_ACC_MS, Long.MIN_VALUE)
            // isFirstRun was fixed when this object was built, so setting userId later in the same
            // instance does not change this check.
            if (value < 0L && isFirstRun) {
                // Stores the zero so that later reads find a real value instead of the
                // missing-value marker.
                edit { it.putLong(USAGE_TIME_ACC_MS, 0) }
                return 0L
            }
            return value
        }
        private set(value) {
            edit { it.putLong(USAGE_TIME_ACC_MS, value) }
        }

    fun addUsageTimeMs(incrementTimeMs: Long) {
        // Reads through the getter and writes the sum back, so on a first run with no stored
        // value, adding 1500 stores 1500.
        accumulatedUsageTimeMs += incrementTimeMs
    }

    /**
     * Saves the current tempo for the given exercise type
     */
    fun setCurrentLevelTempo(exerciseType: ExerciseType, tempoBpm: Int) {
        edit {
            // The key is the prefix plus the enum constant's name, so renaming a constant orphans
            // the tempo saved under the old name.
            it.putInt(CURRENT_TEMPO_FOR_EXERCISE_TYPE_PREFIX + exerciseType.name, tempoBpm)
        }
    }

    /**
     * @return the saved tempo for the given exercise type, or defaultValue if none
     */
    fun getCurrentLevelTempo(exerciseType: ExerciseType, defaultValue: Int): Int {
        return sharedPreferences.getInt(CURRENT_TEMPO_FOR_EXERCISE_TYPE_PREFIX + exerciseType.name, defaultValue)
    }

    fun getABTestSegmentValue(experimentName: String): Boolean? {
        // The experiment name is used as the key itself, so it shares a namespace with every other
        // key. Null means no segment has been assigned yet, which is different from false.
        return if (sharedPreferences.contains(experimentName)) sharedPreferences.getBoolean(experimentName, false) else null
    }

    fun getStringValue(key: String, defValue: String = ""): String {
        // The elvis covers a stored null coming back from getString, so callers always get a
        // non-null string.
        return sharedPreferences.getString(key, defValue) ?: defValue
    }

    fun setStringValue(key: String, value: String) {
        edit {
            it.putString(key, value)
        }
    }

    fun setABTestSegmentValue(experimentName: String, value: Boolean) {
        edit {
            it.putBoolean(experimentName, value)
        }
    }


    var currentSkillString: String?
        get() = sharedPreferences.getString(CURRENT_SKILL, null)
        set(skillString) {
            edit {
                // Passing null removes the key, so the getter returns null again rather than an
                // empty string.
                if (skillString != null) {
                    it.putString(CURRENT_SKILL, skillString)
                } else {
                    it.remove(CURRENT_SKILL)
                }
            }
        }

    var maxAchievedSkillString: String?
        get() = sharedPreferences.getString(MAX_ACHIEVED_SKILL, null)
        set(value) {
            edit {
                if (value != null) {
                    it.putString(MAX_ACHIEVED_SKILL, value)
                } else {
                    it.remove(MAX_ACHIEVED_SKILL)
                }
            }
        }

    /**
     * -1 means no skill index has been stored yet.
     */
    var maxFinishedSkillIndex: Int
        get() = sharedPreferences.getInt(MAX_FINISHED_SKILL, -1)
        set(skillIndex) {
            edit {
                it.putInt(MAX_FINISHED_SKILL, skillIndex)
            }
        }

    /**
     * The patterns batch is currently being learned by the user, null if the user
     * hasn't started any patterns.
     */
    var currentPatternBatchId: String?
        get() = sharedPreferences.getString(CURRENT_PATTERNS_BATCH_ID, null)

        set(batchId) {
            edit {
                if (batchId == null) {
                    it.remove(CURRENT_PATTERNS_BATCH_ID)
                } else {
                    it.putString(CURRENT_PATTERNS_BATCH_ID, batchId)
                }
            }
        }

    /**
     * Total amount of time user has spent practicing, in milliseconds
     */
    var accumulatedPracticeMs: Long
        get() {
            return sharedPreferences.getLong(PRACTICE_MS, 0)
        }
        set(ms) {
            edit {
                it.putLong(PRACTICE_MS, ms)
            }
        }

    /**
     * Integer division truncates, so 119999 ms gives 1 minute.
     */
    val accumulatedPracticeMinutes: Int
        get() = (accumulatedPracticeMs / 60000).toInt()

    fun addPracticeTimeMs(practiceMs: Long) {
        accumulatedPracticeMs += practiceMs
    }

    private fun getDoneMigrations(): Set<String> {
        return sharedPreferences.getStringSetSafe(MIGRATIONS)
    }

    fun isMigrationDone(migrationClass: Class<out Migration>): Boolean {
        // Migrations are recorded by their class simple name, so renaming a migration class makes
        // it look undone again.
        val className = migrationClass.simpleName
        return getDoneMigrations().contains(className)
    }

    fun markMigrationDone(migrationClass: Class<out Migration>) {
        val className = migrationClass.simpleName
        // Builds a new set with + instead of adding to the set read from preferences, then stores
        // the copy.
        val newSet = getDoneMigrations() + className
        edit {
            it.putStringSet(MIGRATIONS, newSet)
        }
    }

    var passedSurveyIds: Set<String>
        get() = sharedPreferences.getStringSetSafe(PASSED_SURVEYS)
        set(surveyIds) {
            edit {
                it.putStringSet(PASSED_SURVEYS, surveyIds)
            }
        }

    /**
     * valueOf needs the stored text to match an AccuracyLevel constant name exactly, and it throws
     * if it does not.
     */
    var accuracyLevel: AccuracyManager.AccuracyLevel?
        get() = sharedPreferences.getString(ACCURACY_LEVEL, null)?.let { AccuracyManager.AccuracyLevel.valueOf(it) }
        set(level) {
            edit {
                it.putString(ACCURACY_LEVEL, level?.name)
            }
        }

    fun hasPassedSurvey(surveyId: String): Boolean {
        return passedSurveyIds.contains(surveyId)
    }

    fun markSurveyAsPassed(surveyId: String) {
        // Reads the set, adds the id to a new set and writes it back through the setter. An id
        // that is already there leaves the contents unchanged.
        passedSurveyIds += surveyId
    }

    /**
     * How far the user went with the invitation to a user test; INITIAL until invited.
     */
    var userTestInvitationStatus: UserTestInvitationStatus
        get() = UserTestInvitationStatus.parseString(sharedPreferences.getString(USERTEST_INVITATION_STATUS, null))
        set(status) {
            edit {
                // Stored as the enum name. The getter turns it back through parseString, which
                // also receives null when nothing was saved.
                it.putString(USERTEST_INVITATION_STATUS, status.name)
            }
        }

    var rateAppRejectTimestamp: Long
        get() = sharedPreferences.getLong(RATE_APP_REJECT_TIMESTAMP, 0)
        set(value) {
            edit {
                it.putLong(RATE_APP_REJECT_TIMESTAMP, value)
            }
        }

    /**
     * Reads a key that is not one of the companion constants and defaults to "wooden" when it is
     * absent.
     */
    val soundLibraryName: String
        get() = getStringValue("sound_library", "wooden")

    /**
     * These strings are the stored keys, and changing any of them makes existing saved values
     * unreachable.
     */
    companion object {
        val STATE_FILE_NAME = "state"

        val USER_ID = "user_id"
        val SOUND_LATENCY = "sound_latency"
        val SOUND_LATENCY_CALIBRATION_VERSION_CODE = "sound_latency_calibration_version_code"
        val SOUND_LATENCY_CALIBRATION_SYSTEM = "sound_latency_calibration_system"
        val CURRENT_TEMPO_FOR_EXERCISE_TYPE_PREFIX = "current_tempo_for_"
        val CURRENT_SKILL = "current_skill"
        val MAX_ACHIEVED_SKILL = "max_achieved_skill"
        val MAX_FINISHED_SKILL = "max_finished_skill"
        val ACCURACY_LEVEL = "accuracy_level"
        val CURRENT_PATTERNS_BATCH_ID = "current_patterns_batch_id"
        val PRACTICE_MS = "practice_ms"
        val USERTEST_INVITATION_STATUS = "user_test_invitation_status"
        val PASSED_SURVEYS = "passed_surveys"
        val MIGRATIONS = "migrations"
        val RATE_APP_REJECT_TIMESTAMP = "rate_app_reject_timestamp"
        val FREE_SESSION_START_TIMESTAMP = "free_session_start_timestamp"
        val FREE_SESSION_REMAINING_MS = "free_session_remaining_ms"
        val USAGE_TIME_ACC_MS = "usage_time_accumulated_ms"
        val PRETEST_HAS_FINISHED = "pretest_has_finished"
    }

}

/**
 * Returns default when the key is absent and also when getStringSet yields null.
 */
fun SharedPreferences.getStringSetSafe(key: String, default: Set<String> = emptySet()): Set<String> {
    return this.getStringSet(key, default) ?: default
}
