/*
 * Starts a lesson under Robolectric and waits for the slides' exercise parameters page. For a free
 * user, the tempo button leads through a paid-feature dialog to the purchase state. Once the
 * slides end, the page is no longer resumed. Tempo and accuracy requests sent through the
 * subscription control change the game mode and the stored preferences, and the page shows them.
 */
package ru.dorvatra.rhythmerr.game

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.idle
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.passSlides
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.preferences
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.startLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeAccuracyLevel
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeTempo
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.intro.ExerciseParamsFragment

@RunWith(RobolectricTestRunner::class)
class ExerciseParamsTest {
    @Test
    fun freeUserChangingTheTempoIsOfferedThePurchase() {
        preferences.preTestHasFinished = true
        val activity = startLesson().get()
        val page = paramsPage(activity).view!!
        // The first image button on the page is taken to be the tempo control.
        val tempoButton = views(page).filterIsInstance<ImageButton>().first()
        tempoButton.performClick()
        // The dialog appears asynchronously, so the test polls for it for up to 2 seconds.
        waitFor("the dialog", 2000) { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.paid_tempo_control_dialog_message), shadowMessage(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the purchase screen", 3000) { state is IAPPurchaseState }
    }

    private fun shadowMessage(dialog: AlertDialog) =
        org.robolectric.Shadows.shadowOf(dialog).message.toString()

    /** The slides' last page, once it shows. */
    private fun paramsPage(activity: MainActivity): ExerciseParamsFragment {
        // Child fragments are included because the slides' pages are nested inside other
        // fragments.
        val pages = { activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments } }
        // The page counts only once its view exists, so later views(page) calls have something to
        // search.
        waitFor("the parameters page", 5000) { state is StartExerciseState && pages().any { it is ExerciseParamsFragment && it.view != null } }
        return pages().first { it is ExerciseParamsFragment && it.view != null } as ExerciseParamsFragment
    }

    @Test
    fun theParametersPageStopsWithTheSlides() {
        preferences.preTestHasFinished = true
        val activity = startLesson().get()
        val page = paramsPage(activity)
        passSlides(activity, state)
        waitFor("the slides' end", 3000) { activity.findViewById<View>(R.id.pager) == null }
        // Once the pager is gone, the page captured earlier must no longer be resumed.
        assertFalse(page.isResumed)
    }

    @Test
    fun tempoAndAccuracyRequestsChangeTheExercise() {
        preferences.preTestHasFinished = true
        val activity = startLesson().get()
        val page = paramsPage(activity).view!!
        val control = GlobalContext.get().get<SubscriptionManager>().exerciseParamsControl
        // send suspends, so the requests are sent inside runBlocking.
        runBlocking {
            control.changeTempoRequest.send(ChangeTempo(90))
            control.changeAccuracyLevelRequest.send(ChangeAccuracyLevel(AccuracyManager.AccuracyLevel.HIGH))
        }
        waitFor("the change", 3000) { game.mode().tempoBpm == 90 && game.mode().accuracyLevel == AccuracyManager.AccuracyLevel.HIGH }
        // The tempo is stored for QUESTION_AND_ANSWER at index 0, alongside the accuracy level.
        assertEquals(90, preferences.getCurrentLevelTempo(ExerciseType.QUESTION_AND_ANSWER, 0))
        assertEquals(AccuracyManager.AccuracyLevel.HIGH, preferences.accuracyLevel)
        val texts = { views(page).filterIsInstance<TextView>().map { it.text.toString() } }
        // The page updates after the game does, so its texts are polled separately.
        waitFor("the page's values", 3000) { "90" in texts() && activity.getString(R.string.accuracy_high) in texts() }
    }
}
