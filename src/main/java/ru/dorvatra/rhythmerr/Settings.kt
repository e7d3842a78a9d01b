/*
 * Holds the built-in default settings. Subclasses can override the open values, the survey trigger
 * lookup and refresh, which does nothing here.
 */
package ru.dorvatra.rhythmerr

import android.content.Context

import ru.dorvatra.rhythmerr.game.ui.surveys.PredefinedSurvey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerSettings
import ru.dorvatra.rhythmerr.tracking.CoreEventNames

open class Settings {
    open val isInviteNewUserToTest: Boolean = false
    open val isInviteRetainedUserToTest: Boolean = false
    open val isRecordSessionVideo: Boolean = false
    open val isUserAllowedToControlAccuracy: Boolean = false
    open val trackAnswers: Boolean = false
    open val startSessionVideoRecordingAtEvents: String =
        CoreEventNames.PRESSED_START_ON_SPLASH_SCREEN
    open val sessionDailyFreeDurationMin: Int = 10
    /**
     * 20*60 is 1200 minutes, which is 20 hours.
     */
    open val freeSessionResetTimeoutMin: Int = 20*60 //20 hours
    open val sessionRecommendedDurationMin: Int = 15
    open val sessionTimeoutBeforeNewMin: Int = 45

    open val requestAppRating: Boolean = true
    open val requestAppRatingWhenSkillDoneOnly: Boolean = true
    open val requestAppRatingMinPracticeMinutes: Int = 25
    open val requestAppRatingTimeoutAfterRejectDays: Int = 7
    /**
     * This value is not open and is recomputed from the possibly overridden day count; the Long
     * literal keeps the product out of Int overflow, so 7 days gives 604,800,000 ms.
     */
    val requestAppRatingTimeoutAfterRejectMs: Long
        get() = requestAppRatingTimeoutAfterRejectDays * 86400000L
    open val trackEventsToAmplitude: Boolean = true

    /**
     * By default each survey uses its own built-in trigger settings.
     */
    open fun triggerSettingsForSurvey(survey: PredefinedSurvey): SurveyTriggerSettings = survey.defaultTriggerSettings
    open fun refresh(context: Context) {}
}
