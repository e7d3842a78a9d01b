/*
 * Decides whether to ask for an app rating after a practice session, and opens the store listing
 * when the user agrees. Preferences, Settings and the billing manager are injected lazily through
 * Koin. The decision combines a settings switch, a stored survey flag, a cooldown after the last
 * rejection, and either a premium purchase or enough practice plus the session outcome. The survey
 * flag is written by markRateAppSurveyFinished and the cooldown start by
 * updateRejectTimestampByNow, so callers must record the user's answer for the decision to change.
 */
package ru.dorvatra.rhythmerr.ui.qa

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.persistence.Preferences

class RateAppManager : KoinComponent {
    private val preferences: Preferences by inject()
    private val settings: Settings by inject()
    private val billingManager: InAppBillingManager by inject()

    fun isShowRateAppRequestWhenFinishedSession(gotTheSkill: Boolean): Boolean {
        // Paid users skip the practice and skill checks, but the switch, survey and cooldown
        // checks still apply to them.
        return settings.requestAppRating && !rateSurveyFinishedByUser() && rateRequestAllowedByTimeout() &&
                (isPaidUser() || (userHasEnoughPractice() && ratingRequestAllowedByExerciseResult(gotTheSkill)))
    }

    private fun isPaidUser() = billingManager.isPremiumFeaturePurchased(PremiumFeature.UNLIMITED_ACCESS_TO_ALL_LEVELS)

    fun markRateAppSurveyFinished() {
        preferences.markSurveyAsPassed(surveyId)
    }

    private fun rateSurveyFinishedByUser() = preferences.hasPassedSurvey(surveyId)

    private fun ratingRequestAllowedByExerciseResult(gotTheSkill: Boolean): Boolean {
        // When the skill-only setting is off, any session result qualifies.
        return gotTheSkill || !settings.requestAppRatingWhenSkillDoneOnly
    }

    /**
     * The comparison is strict: with a minimum of 30, exactly 30 accumulated minutes is not
     * enough.
     */
    private fun userHasEnoughPractice() = preferences.accumulatedPracticeMinutes > settings.requestAppRatingMinPracticeMinutes

    /**
     * If the user rejected at time T, prompting is allowed again only once the current time is
     * past T plus the timeout.
     */
    private fun rateRequestAllowedByTimeout() = preferences.rateAppRejectTimestamp < currentTimestamp() - settings.requestAppRatingTimeoutAfterRejectMs

    private fun currentTimestamp() = System.currentTimeMillis()

    fun openPlayMarketForRating(context: Context) {
        try {
            // The market scheme goes to an installed store app, and the web URL is used only when
            // no activity handles it.
            context.startActivity(rateIntentForUrl("market://details", context))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(rateIntentForUrl("https://play.google.com/store/apps/details", context))
        }
    }

    private fun rateIntentForUrl(url: String, context: Context): Intent {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                String.format(
                    "%s?id=%s", url, context.packageName
                )
            )
        )
        // Open the store page in a separate task that is not kept in the back stack
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        intent.addFlags(flags)

        return intent
    }

    fun updateRejectTimestampByNow() {
        // Restarts the rejection cooldown from the current time.
        preferences.rateAppRejectTimestamp = currentTimestamp()
    }

    companion object {
        /**
         * One key is shared by the survey check and the survey marking, so both refer to the same
         * stored flag.
         */
        val surveyId = "RateApp"
    }
}
