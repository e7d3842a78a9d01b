/*
 * Decides whether a survey may show for a given SurveyContext; by default every range is open and
 * purchase state is ignored.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import java.io.Serializable
import ru.dorvatra.rhythmerr.tools.JsonSerializable

@kotlinx.serialization.Serializable
data class SurveyTriggerSettings(
    val triggerEvent: SurveyTriggerEvent = SurveyTriggerEvent.Manual,
    val minPracticeMinutes: Int = 0,
    val maxPracticeMinutes: Int = Int.MAX_VALUE,
    val minSkillIndex: Int = 0,
    val maxSkillIndex: Int = Int.MAX_VALUE,
    val hasPurchase: Boolean? = null
) : JsonSerializable, Serializable {
    fun isSurveyAllowed(context: SurveyContext): Boolean {
        // All bounds are inclusive: with minPracticeMinutes 10 and maxPracticeMinutes 60, a
        // 60-minute context passes and a 61-minute one fails; a null hasPurchase here accepts any
        // context value, including null.
        return (triggerEvent == context.triggerEvent
                || context.triggerEvent == SurveyTriggerEvent.Manual)
                && (hasPurchase == null || hasPurchase == context.hasPurchase)
                && context.practiceMinutes >= minPracticeMinutes
                && context.practiceMinutes <= maxPracticeMinutes
                && context.skillIndex >= minSkillIndex
                && context.skillIndex <= maxSkillIndex
    }
}
