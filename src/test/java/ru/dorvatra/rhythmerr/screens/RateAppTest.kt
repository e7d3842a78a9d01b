/*
 * Tests the rate-the-app prompt shown after an exercise that moved to the next skill.
 * finishSessionWithTheSkill adds practice time, zeroes the free time once the exercise start
 * screen is up, and forces the finish. A positive answer leads to the store page and a negative
 * one to a feedback mail. Both mark the survey as passed. The last test asks RateAppManager
 * directly about its practice-time, skill and rejection conditions.
 */
package ru.dorvatra.rhythmerr.screens

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.FinishExerciseState
import ru.dorvatra.rhythmerr.game.StartExerciseState
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.qa.RateAppFragment
import ru.dorvatra.rhythmerr.ui.qa.RateAppManager

@RunWith(RobolectricTestRunner::class)
class RateAppTest {
    private val preferences = Application.instance.preferences

    /** A user with 30 minutes of practice whose free time ran out in the exercise that got the skill. */
    private fun finishSessionWithTheSkill(): MainActivity {
        preferences.preTestHasFinished = true
        // 30 minutes is more than the 26 minutes the last test shows to be enough.
        preferences.addPracticeTimeMs(30 * 60_000L)
        val activity = startMainActivity()
        waitUntil { game.currentState is StartExerciseState }
        // Free time is zeroed only after the exercise start screen is reached, so the lesson
        // itself opens normally.
        preferences.freeSessionStartTimestamp = System.currentTimeMillis()
        preferences.freeSessionRemainingMs = 0
        driveGameTo { FinishExerciseState(moveToNextSkill = true) }
        // The question is ready once both answer buttons have been laid out.
        waitUntil { activity.displayed is RateAppFragment && activity.displayedViews<Button>().size == 2 }
        assertEquals(activity.getString(R.string.rate_app_enjoy_question), activity.displayedViews<android.widget.TextView>().first().text)
        return activity
    }

    private fun MainActivity.press(textId: Int) {
        // single throws when no button, or more than one, shows the text. Idling the looper runs
        // the work the click posts.
        displayedViews<Button>().single { it.text == getString(textId) }.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun enjoyingUserIsSentToTheStorePage() {
        val activity = finishSessionWithTheSkill()
        activity.press(R.string.rate_app_enjoy_question_positive_button)
        assertEquals(activity.getString(R.string.rate_app_rate_request), activity.displayedViews<android.widget.TextView>().first().text)
        activity.press(R.string.rate_app_positive_button)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // A view intent for the app's own package on the store.
        assertEquals("market://details?id=ru.dorvatra.rhythmerr", started.dataString)
        assertTrue(preferences.hasPassedSurvey(RateAppManager.surveyId))
        // The question is hidden once answered
        assertFalse(activity.displayed!!.isAdded && !activity.displayed!!.isDetached)
    }

    @Test
    fun unhappyUserIsOfferedTheFeedbackMail() {
        val activity = finishSessionWithTheSkill()
        activity.press(R.string.rate_app_enjoy_question_negative_button)
        assertEquals(activity.getString(R.string.rate_app_feedback_request), activity.displayedViews<android.widget.TextView>().first().text)
        activity.press(R.string.rate_app_positive_button)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent is wrapped in a chooser, so it is unwrapped before its fields are
        // checked.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("feedback@rhythmerr.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(preferences.hasPassedSurvey(RateAppManager.surveyId))
    }

    @Test
    fun ratingIsAskedOnlyAfterEnoughPracticeAndNotSoonAfterARejection() {
        val manager = GlobalContext.get().get<RateAppManager>()
        // addPracticeTimeMs adds to the total. 25 minutes is not enough, and one more minute
        // crosses the threshold.
        preferences.addPracticeTimeMs(25 * 60_000L)
        assertFalse(manager.isShowRateAppRequestWhenFinishedSession(true))
        preferences.addPracticeTimeMs(60_000L)
        assertTrue(manager.isShowRateAppRequestWhenFinishedSession(true))
        // Ending without moving to the next skill never asks.
        assertFalse(manager.isShowRateAppRequestWhenFinishedSession(false))
        manager.updateRejectTimestampByNow()
        // A fresh rejection blocks the request even when the other conditions hold.
        assertFalse(manager.isShowRateAppRequestWhenFinishedSession(true))
    }
}
