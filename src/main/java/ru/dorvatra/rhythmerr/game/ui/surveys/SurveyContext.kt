/*
 * Holds the user's state at a survey trigger, which SurveyTriggerSettings.isSurveyAllowed checks
 * against its bounds.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import ru.dorvatra.rhythmerr.tools.JsonSerializable
import java.io.Serializable

data class SurveyContext(
    val triggerEvent: SurveyTriggerEvent,
    val practiceMinutes: Int,
    val skillIndex: Int,
    val hasPurchase: Boolean?
) : Serializable, JsonSerializable
