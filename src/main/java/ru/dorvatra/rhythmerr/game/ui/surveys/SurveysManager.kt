/*
 * Picks which predefined surveys to show for a trigger. It builds a context of practice minutes,
 * current skill index and purchase state, then keeps surveys not yet passed whose trigger settings
 * allow that context.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.persistence.Preferences

class SurveysManager : KoinComponent {

    private val settings: Settings by inject()
    private val preferences: Preferences by inject()

    companion object: KoinComponent {

        // Takes a snapshot of the user's state when the trigger fires; hasPurchase is true only if
        // unlimited access to all levels was bought.
        fun buildContext(trigger: SurveyTriggerEvent): SurveyContext {
            val application = Application.instance
            return SurveyContext(
                triggerEvent = trigger,
                practiceMinutes = application.preferences.accumulatedPracticeMinutes,
                skillIndex = with(Roadmap) { application.roadmap.currentSkill.index() },
                hasPurchase = application.billingManager.isPremiumFeaturePurchased(PremiumFeature.UNLIMITED_ACCESS_TO_ALL_LEVELS)
            )
        }

    }

    /**
     * Passed surveys are dropped before trigger settings are checked, and each one left is built
     * fresh by create; an empty list means nothing to show.
     */
    fun getSurveysToShow(trigger: SurveyTriggerEvent, context: SurveyContext = buildContext(trigger)): List<Survey> {
        return PredefinedSurvey.values()
            .filter { !preferences.hasPassedSurvey(it.id) }
            .filter { settings.triggerSettingsForSurvey(it).isSurveyAllowed(context)}
            .map { it.create() }
    }

    fun markSurveyAsPassed(survey: Survey) {
        preferences.markSurveyAsPassed(survey.surveyId)
    }

}
