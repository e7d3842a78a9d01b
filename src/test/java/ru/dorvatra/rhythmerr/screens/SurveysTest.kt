/*
 * Drives the survey screens end to end: trigger settings stored in preferences under "survey_"
 * keys, single-option and text questions, follow-up questions and the events tracked when a survey
 * finishes. Answers go through displayedViews on the fragment in the display placeholder, and
 * pressMainAction waits for the main action before pressing it. After a survey, the thanks message
 * must come before the game resumes. The last test asks SurveysManager directly which surveys
 * match a trigger and purchase state.
 */
package ru.dorvatra.rhythmerr.screens

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.FinishExerciseState
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.LatencyCalibrationState
import ru.dorvatra.rhythmerr.game.StartExerciseState
import ru.dorvatra.rhythmerr.game.skilltest.StartQaSkillTestState
import ru.dorvatra.rhythmerr.game.ui.surveys.PredefinedSurvey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyContext
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerEvent
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import ru.dorvatra.rhythmerr.ui.survey.SingleOptionSurveyFragment
import ru.dorvatra.rhythmerr.ui.survey.TextSurveyFragment
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.intro.SlidesFragment

@RunWith(RobolectricTestRunner::class)
class SurveysTest {
    private val preferences = Application.instance.preferences

    /**
     * The first TextView of the displayed fragment holds the question.
     */
    private fun MainActivity.question() = displayedViews<TextView>().first().text.toString()

    @Test
    fun surveyDueAtFirstOpeningIsAnsweredTrackedAndNotShownAgain() {
        // A trigger stored as the push receiver stores it
        preferences.setStringValue("survey_NPS", "\"triggerEvent\":\"OpenedAppFirstTime\"")
        val activity = startMainActivity()

        // The NPS question is ready once all 11 options are laid out.
        waitUntil { activity.displayed is SingleOptionSurveyFragment && activity.displayedViews<RadioButton>().size == 11 }
        assertEquals(activity.getString(R.string.survey__nps_question), activity.question())
        activity.chooseOption("9")
        activity.pressMainAction()
        waitUntil { activity.displayed is TextSurveyFragment && activity.displayedViews<EditText>().isNotEmpty() }
        activity.answerText("Good rhythms")
        activity.pressMainAction()

        waitUntil { activity.text(R.id.userPrompt) == activity.getString(R.string.thanks_for_survey) }
        // The tracked event must carry both the chosen score and the typed comment.
        assertTrue(trackedEvents().any { it.startsWith("Event Finished survey: Nps Survey") && "Score=9" in it && "Comment=Good rhythms" in it })
        activity.pressMainAction()
        // The lesson starts (with the placement test on a first run) instead of the survey
        waitUntil { game.currentState is StartQaSkillTestState && activity.displayed is SlidesFragment }
        // Once answered, the survey is no longer returned for its trigger.
        assertTrue(SurveysManager().getSurveysToShow(SurveyTriggerEvent.OpenedAppFirstTime).isEmpty())
    }

    @Test
    fun calibrationFeedbackFromTheMenuRefusesAnEmptyCommentAndReturnsToCalibration() {
        shadowOf(Application.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = startMainActivity(Intents.calibrateAudioLatency(Application.context))
        // Through the calibration hints to the calibration itself
        waitUntil(10000) {
            activity.displayed?.view?.findViewById<View>(R.id.continueButton)?.performClick()
            R.id.action_calibration_feedback in activity.supportedActionIds
        }
        shadowOf(activity).clickMenuItem(R.id.action_calibration_feedback)

        waitUntil { activity.displayed is SingleOptionSurveyFragment && activity.displayedViews<RadioButton>().isNotEmpty() }
        assertEquals(activity.getString(R.string.please_choose_calibration_problem), activity.question())
        activity.chooseOption("Sound is too quiet")
        activity.pressMainAction()
        waitUntil { activity.displayed is TextSurveyFragment && activity.displayedViews<EditText>().isNotEmpty() }
        activity.answerText("Too quiet")
        waitUntil { activity.shown(R.id.mainAction) }
        // Clearing the comment must hide the main action again, so an empty comment cannot be
        // sent.
        activity.answerText("")
        waitUntil { !activity.shown(R.id.mainAction) }

        // Going back leaves the survey at the comment, returns to calibration and still tracks the
        // chosen problem.
        activity.onBackPressed()
        waitUntil { game.currentState is LatencyCalibrationState }
        assertTrue(trackedEvents().any { it.startsWith("Event Finished survey: Calibration Feedback Survey") && "Problem=Sound is too quiet" in it })
    }

    @Test
    fun surveyAfterAFinishedExerciseAsksTheFollowUpOfTheChosenProblem() {
        preferences.preTestHasFinished = true
        // This trigger fires when an exercise finishes. It is not tied to opening the app.
        preferences.setStringValue(
            "survey_WHAT_PROBLEM_IS_SLOWING_YOUR_SKILL_IMPROVEMENT", "{\"triggerEvent\":\"FinishedExercise\"}"
        )
        val activity = startMainActivity()
        waitUntil { game.currentState is StartExerciseState }
        driveGameTo { FinishExerciseState(moveToNextSkill = false) }

        waitUntil { activity.displayed is SingleOptionSurveyFragment && activity.displayedViews<RadioButton>().size == 5 }
        // Choosing "Bug" leads to a follow-up question about the main problem.
        activity.chooseOption("Bug")
        activity.pressMainAction()
        waitUntil { activity.question() == activity.getString(R.string.survey__main_app_problem) }
        activity.chooseOption("The app crashes")
        activity.pressMainAction()
        waitUntil { activity.displayed is TextSurveyFragment && activity.displayedViews<EditText>().isNotEmpty() }
        activity.answerText("On start")
        activity.pressMainAction()
        waitUntil { activity.text(R.id.userPrompt) == activity.getString(R.string.thanks_for_survey) }
        activity.pressMainAction()

        // After the thanks message, the game returns to the exercise start with its slides.
        waitUntil { game.currentState is StartExerciseState && activity.displayed is SlidesFragment }
        assertTrue(preferences.hasPassedSurvey(PredefinedSurvey.WHAT_PROBLEM_IS_SLOWING_YOUR_SKILL_IMPROVEMENT.id))
    }

    @Test
    fun anOtherAnswerIsTheTypedCommentAndSkipsTheFollowUpOfAnotherChoice() {
        preferences.setStringValue("survey_HOW_DID_YOU_KNOW_ABOUT_APP", "\"triggerEvent\":\"OpenedAppFirstTime\"")
        val activity = startMainActivity()
        waitUntil { activity.displayed is SingleOptionSurveyFragment && activity.displayedViews<RadioButton>().isNotEmpty() }

        // The "other" option shows a text field, and the main action stays hidden until something
        // is typed.
        activity.chooseOption(activity.getString(R.string.survey_other_item))
        waitUntil { activity.displayedViews<EditText>().single().visibility == View.VISIBLE }
        assertFalse(activity.shown(R.id.mainAction))
        activity.answerText("A friend")
        activity.pressMainAction()

        waitUntil { activity.text(R.id.userPrompt) == activity.getString(R.string.thanks_for_survey) }
        // The typed text becomes the channel. The absence of "Keywords" shows that the follow-up
        // of another choice was skipped.
        assertTrue(trackedEvents().any { it.startsWith("Event Finished survey: How Did You Know About App Survey {") && "Channel=A friend" in it && "Keywords" !in it })
    }

    @Test
    fun teacherReadyForAnInterviewIsSentToTheBookingPage() {
        preferences.setStringValue("survey_CALENDY_TEACHER_INTERVIEW_INVITATION", "\"triggerEvent\":\"OpenedAppFirstTime\"")
        val activity = startMainActivity()
        waitUntil { activity.question() == activity.getString(R.string.survey__are_you_teacher) && activity.displayedViews<RadioButton>().isNotEmpty() }
        activity.chooseOption("Yes")
        activity.pressMainAction()
        waitUntil { activity.question() == activity.getString(R.string.survey__help_us_improving_app_for_teacher) && activity.displayedViews<RadioButton>().isNotEmpty() }
        activity.chooseOption("Yes")
        activity.pressMainAction()

        waitUntil { activity.text(R.id.userPrompt) == activity.getString(R.string.thanks_for_survey) }
        // Two "Yes" answers open the booking page from the invitation URL resource.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(activity.getString(R.string.calendy_invitation_url), page.dataString)
    }

    @Test
    fun surveysAreChosenByTriggerAndPurchaseState() {
        fun shown(trigger: SurveyTriggerEvent, hasPurchase: Boolean?) =
            SurveysManager().getSurveysToShow(trigger, SurveyContext(trigger, 0, 0, hasPurchase)).map { it.surveyId }

        assertEquals(listOf(PredefinedSurvey.PURCHASE_REJECT_TEXT.id), shown(SurveyTriggerEvent.OpenedPremiumSkill, false))
        // The reject survey is offered only while nothing has been bought.
        assertTrue(shown(SurveyTriggerEvent.OpenedPremiumSkill, true).isEmpty())
        assertEquals(listOf(PredefinedSurvey.PURCHASE_DOUBT.id), shown(SurveyTriggerEvent.PurchasedIAP, true))
        // Stored settings that do not parse leave the survey's own defaults in force
        preferences.setStringValue("survey_NPS", "triggerEvent:")
        // With its stored settings unparsable, NPS falls back to its own defaults, and those do
        // not show it when the app is opened.
        assertTrue(shown(SurveyTriggerEvent.OpenedApp, null).isEmpty())
    }
}
