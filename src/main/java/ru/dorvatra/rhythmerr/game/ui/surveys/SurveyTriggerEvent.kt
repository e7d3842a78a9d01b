/*
 * Events that can prompt a survey check; a Manual context passes any configured trigger.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

enum class SurveyTriggerEvent {
    OpenedAppFirstTime, OpenedApp, FinishedExercise, FinishedSession, OpenedPremiumSkill, PurchasedIAP, Manual
}
