/*
 * Supplies the app's Settings from Firebase Remote Config, reading the remote string again on
 * every property access and falling back to the Settings defaults. Failed reads are reported to
 * the tracker, and blank values also fall back. Survey trigger settings come from a JSON value
 * under a "survey_" key, or from a stored preference under the same key when the remote value is
 * empty. refresh initialises Firebase, sets a 60-second minimum fetch interval, then fetches and
 * activates. When activation reports true, it copies every remote key into tracker super
 * properties prefixed "rc_".
 */
package ru.dorvatra.rhythmerr

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.game.ui.surveys.PredefinedSurvey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerSettings
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

class FirebaseSettings : Settings(), KoinComponent {
    private val tracker: EventTracker by inject()
    private val preferences: Preferences by inject()

    /**
     * Blank text gives the default, "12" gives 12, and "abc" throws NumberFormatException, which
     * is tracked and answered with the default.
     */
    private fun getInt(key: String, defaultValue: Int): Int = try {
        firebase().getString(key).takeIf { it.isNotBlank() }?.toInt() ?: defaultValue
    } catch (e: Exception) {
        tracker.trackException(e)
        defaultValue
    }

    /**
     * Only non-blank text reaches toBoolean, which is true only for "true" in any case, so a value
     * such as "yes" yields false rather than the default.
     */
    private fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = try {
        firebase().getString(key).takeIf {
            it.isNotBlank()
        }?.toBoolean() ?: defaultValue
    } catch (e: Exception) {
        tracker.trackException(e)
        defaultValue
    }

    private fun getString(key: String, defaultValue: String = ""): String = try {
        firebase().getString(key).takeIf { it.isNotBlank() } ?: defaultValue
    } catch (e: Exception) {
        tracker.trackException(e)
        defaultValue
    }

    override val isInviteNewUserToTest: Boolean
        get() = getBoolean("usertest_is_invite_new_user", false)

    override val isInviteRetainedUserToTest: Boolean
        get() = getBoolean("usertest_is_invite_retained_user", false)

    override val isRecordSessionVideo: Boolean
        get() = getBoolean("record_session_video", false)

    override val startSessionVideoRecordingAtEvents: String
        get() = getString("start_session_video_recording_at_events", super.startSessionVideoRecordingAtEvents)
    override val trackAnswers: Boolean
        get() = getBoolean("track_answers", false)

    override val trackEventsToAmplitude: Boolean
        get() = getBoolean("track_events_to_amplitude", super.trackEventsToAmplitude)

    override val requestAppRating: Boolean
        get() = getBoolean("request_app_rating", super.requestAppRating)
    override val requestAppRatingWhenSkillDoneOnly: Boolean
        get() = getBoolean("request_app_rating_when_skill_done_only", super.requestAppRatingWhenSkillDoneOnly)
    override val requestAppRatingMinPracticeMinutes: Int
        get() = getInt("request_app_rating_min_practice_minutes", super.requestAppRatingMinPracticeMinutes)
    override val requestAppRatingTimeoutAfterRejectDays: Int
        get() = getInt("request_app_rating_timeout_after_reject_days", super.requestAppRatingTimeoutAfterRejectDays)

    override val isUserAllowedToControlAccuracy: Boolean
        get() = getBoolean("allow_user_to_control_accuracy", super.isUserAllowedToControlAccuracy)

    override val sessionDailyFreeDurationMin: Int
        get() = getInt("session_daily_free_duration_min", super.sessionDailyFreeDurationMin)

    override val sessionRecommendedDurationMin: Int
        get() = getInt("session_recommended_duration_min", super.sessionRecommendedDurationMin)
    override val sessionTimeoutBeforeNewMin: Int
        get() = getInt("session_timeout_before_new_min", super.sessionTimeoutBeforeNewMin)
    override val freeSessionResetTimeoutMin: Int
        get() = getInt("free_session_reset_timeout_min", super.freeSessionResetTimeoutMin)

    override fun triggerSettingsForSurvey(survey: PredefinedSurvey): SurveyTriggerSettings {
        val settings = super.triggerSettingsForSurvey(survey)
        val keyName = remoteConfigKeyName(survey)
        return try {
            // Trimming first makes a whitespace-only remote value count as empty, so the stored
            // preference is used; if both are empty, the survey's defaults are returned.
            firebase().getString(keyName).trim().let {
                if (it.isEmpty()) {
                    preferences.getStringValue(keyName)
                } else it
            }.takeIf { it.isNotEmpty() }?.let { jsonData ->
                val actualData = if (jsonData.startsWith('{')) jsonData else "{$jsonData}"
                Json.decodeFromString<SurveyTriggerSettings>(actualData)
            } ?: settings
        } catch (x: Throwable) {
            tracker.trackError(
                "Unable to get settings for survey",
                x,
                EventProperties.properties("surveyId" to survey.id)
            )
            settings
        }
    }

    override fun refresh(context: Context) {
        catchExceptions {
            FirebaseApp.initializeApp(context)
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build()
            // continueWith runs after the settings task finishes whether it succeeded or not, so
            // fetching is still attempted. Each callback gets its own catchExceptions because it
            // runs later, outside the outer try.
            firebase().setConfigSettingsAsync(configSettings).continueWith {
                catchExceptions {
                    firebase().fetchAndActivate().addOnCompleteListener {
                        catchExceptions {
                            // Reading result on a failed task throws, and the surrounding
                            // catchExceptions absorbs that.
                            if (it.result) {
                                updateSuperProperties()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a fixed message is sent to the tracker; the caught throwable itself is not passed on.
     */
    fun catchExceptions(block: () -> Unit) {
        try {
            block()
        } catch (x: Throwable) {
            tracker.trackError(
                "Failed to get firebase config"
            )
        }
    }

    private fun updateSuperProperties() {
        // An empty prefix matches every key, so all activated remote values are copied.
        firebase().getKeysByPrefix("").forEach { key ->
            tracker.setSuperProperty("rc_$key", firebase().getString(key))
        }
    }

    fun firebase(): FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    companion object {
        // The key is built from survey.name, while errors are tagged with survey.id.
        fun remoteConfigKeyName(survey: PredefinedSurvey): String {
            return "survey_${survey.name}"
        }
    }
}
