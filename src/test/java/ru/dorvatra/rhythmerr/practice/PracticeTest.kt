/*
 * Drives the main screen through practice flows: pausing, resuming, restarting, sending feedback
 * mail, surviving activity recreation and serializing the saved game. It also covers the purchase
 * screen that a lack of free time brings up. Every test shares the single game reached through
 * PracticeTestSupport, whose `state` each wait reads. leaveTheApp puts that game to sleep after
 * every test, so no lesson runs on into the next one. mailSent takes the next started activity, so
 * each mail is checked only once.
 */
package ru.dorvatra.rhythmerr.practice

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.launch
import org.junit.After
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
import ru.dorvatra.rhythmerr.game.Freemium
import ru.dorvatra.rhythmerr.game.IAPPurchaseState
import ru.dorvatra.rhythmerr.game.PausedState
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.answer
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.startLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.QuestionAndAnswerExerciseState
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.RoadmapState
import ru.dorvatra.rhythmerr.game.SleepState
import ru.dorvatra.rhythmerr.game.StartExerciseState
import ru.dorvatra.rhythmerr.game.click
import ru.dorvatra.rhythmerr.game.menu
import ru.dorvatra.rhythmerr.game.playToExercise
import ru.dorvatra.rhythmerr.game.pumpUntil
import ru.dorvatra.rhythmerr.game.startMain
import ru.dorvatra.rhythmerr.game.text
import ru.dorvatra.rhythmerr.game.visible
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.intro.OnFlyHintFragment
import ru.dorvatra.rhythmerr.ui.levels.GameLevelDisplay

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    /**
     * A getter, so each use reads the preferences of the current Application instance.
     */
    private val preferences get() = Application.instance.preferences

    init {
        // Runs before each test, so lessons start without the pre-test.
        preferences.preTestHasFinished = true
    }

    /** The app is left, as its activity's stop does, so no lesson plays on into the next test. */
    @After
    fun leaveTheApp() {
        // The sleep runs on the game's core scope, the same one its state changes use.
        game.scopes.core.launch { game.sleep() }
        pumpUntil { state is SleepState }
    }

    /**
     * Waits for an activity start, unwraps the intent carried in EXTRA_INTENT, and checks that it
     * is a SENDTO mail to the feedback address. nextStartedActivity removes the start it returns,
     * so a later call sees only later starts.
     */
    private fun MainActivity.mailSent(): Intent {
        pumpUntil { shadowOf(this).peekNextStartedActivity() != null }
        // getParcelableExtra with only a key is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val mail = shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(listOf("feedback@rhythmerr.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        return mail
    }

    @Test
    fun pauseResumeAndRestart() {
        val activity = startMain().get()
        activity.playToExercise { state is QuestionAndAnswerExerciseState }
        activity.menu(R.id.action_pause)
        pumpUntil(screen = activity) { state is PausedState && activity.visible(R.id.button_resume) }
        // Feedback can be sent from the pause screen without leaving the pause.
        activity.click(R.id.sendFeedbackButton)
        activity.mailSent()
        activity.click(R.id.button_resume)
        pumpUntil(screen = activity) { state is QuestionAndAnswerExerciseState && activity.visible(R.id.tapPad) }
        activity.menu(R.id.action_pause)
        pumpUntil(screen = activity) { activity.visible(R.id.button_restart) }
        // Restarting goes back to the exercise start screen, not to the running exercise.
        activity.click(R.id.button_restart)
        pumpUntil(screen = activity) { state is StartExerciseState && activity.visible(R.id.continueButton) }
    }

    @Test
    fun feedbackMailFromTheMenu() {
        val activity = startMain().get()
        pumpUntil(screen = activity) { activity.visible(R.id.continueButton) }
        // Navigating up from the exercise start reaches the roadmap, and the feedback menu must
        // leave the state there.
        activity.onNavigateUp()
        activity.menu(R.id.action_feedback)
        assertTrue(state is RoadmapState)
        val body = activity.mailSent().getStringExtra(Intent.EXTRA_TEXT)!!
        // Checked with startsWith, so text added after the template is still accepted.
        assertTrue(body.startsWith(activity.getString(R.string.feedback_mail_body_template)))
    }

    @Test
    fun gameComesBackWithTheRecreatedActivity() {
        val controller = startMain()
        controller.get().playToExercise { state is QuestionAndAnswerExerciseState }
        // The game lives outside the activity, so the new activity has to show the same exercise.
        controller.recreate()
        val activity = controller.get()
        pumpUntil(screen = activity) { state is QuestionAndAnswerExerciseState && activity.visible(R.id.tapPad) }
    }

    @Test
    fun tapRippleFadesOnTheExerciseViewBuiltAgain() {
        val activity = startMain().get()
        activity.playToExercise { state is QuestionAndAnswerExerciseState }
        answer(activity)
        val display = activity.supportFragmentManager.fragments.first { it is GameLevelDisplay<*> }
        // Detaching and attaching again makes the display build its view anew. The second answer
        // must then drive the ripple on that new view.
        activity.supportFragmentManager.beginTransaction().detach(display).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(display).commitNow()
        answer(activity)
        // Fails if the ripple is still visible once the pumpUntil limit of 1000 is reached.
        pumpUntil(1000) { activity.findViewById<View>(R.id.touchRipple)!!.visibility != View.VISIBLE }
    }

    @Test
    fun aHintComesBackWithTheRecreatedActivity() {
        val controller = startMain()
        OnFlyHintFragment().apply { hintText = "Count in your head" }.show(controller.get().supportFragmentManager, "hint")
        pumpUntil { controller.get().supportFragmentManager.findFragmentByTag("hint")?.isResumed == true }
        controller.recreate()
        val hint = controller.get().supportFragmentManager.findFragmentByTag("hint") as OnFlyHintFragment
        // The hint text has to be restored into the dialog of the recreated fragment.
        assertEquals("Count in your head", shadowOf(hint.dialog as AlertDialog).message.toString())
    }

    @Test
    @Suppress("DEPRECATION")
    fun theSavedGameGoesThroughSerialization() {
        val controller = startMain()
        controller.get().playToExercise { state is QuestionAndAnswerExerciseState }
        val bundle = Bundle().also { controller.saveInstanceState(it) }
        // Runs the saved state through Java serialization. Any part of it that is not Serializable
        // makes writeObject throw, failing the test.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(bundle.getSerializable(MainActivity.BUNDLE_STATE_KEY)) }
        val restored = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject() as RhythmGame.SerializableState
        assertTrue(restored.gameState is QuestionAndAnswerExerciseState)
    }

    @Test
    fun withoutFreeTimeALessonStartShowsThePurchaseScreen() {
        // A session that starts now with 0 ms left cannot be reset by the timeout, so no free time
        // remains.
        preferences.freeSessionStartTimestamp = System.currentTimeMillis()
        preferences.freeSessionRemainingMs = 0
        val activity = startMain().get()
        pumpUntil(screen = activity) { state is IAPPurchaseState && activity.visible(R.id.mainAction) }
        assertTrue(activity.text(R.id.userMessage).startsWith(activity.getString(R.string.free_time_limit_reached)))
        assertFalse(GlobalContext.get().get<Freemium>().haveFreeOrPaidSessionTime)
    }

    @Test
    fun freeTimeRunningOutInAnExerciseStopsItForThePurchaseScreen() {
        preferences.freeSessionStartTimestamp = System.currentTimeMillis()
        // Leaves 20 seconds, so the exercise can start but runs out while it is being answered.
        preferences.freeSessionRemainingMs = 20_000
        val activity = startLesson().get()
        val prompts = mutableListOf<String>()
        // Records every prompt, because the prompt text may change again after the purchase screen
        // opens.
        activity.findViewById<TextView>(R.id.userPrompt)!!.doAfterTextChanged { prompts += it.toString() }
        activity.playToExercise { state is QuestionAndAnswerExerciseState }
        val exercise = state
        // Compares by identity, so any new state object ends the loop.
        while (state === exercise) answer(activity)
        pumpUntil(screen = activity) { state is IAPPurchaseState && activity.visible(R.id.mainAction) }
        assertEquals(activity.getString(R.string.stop_exercise_without_free_time), prompts.last { it.isNotBlank() })
        assertTrue(activity.text(R.id.userMessage).startsWith(activity.getString(R.string.free_time_limit_reached)))
    }
}
