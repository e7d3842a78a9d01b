/*
 * Holds action ids taken from resources and sends user feedback. Sending feedback logs an
 * activation event carrying the exercise pattern, then opens a feedback mail on the UI context.
 */
package ru.dorvatra.rhythmerr.game

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder
import ru.dorvatra.rhythmerr.ui.qa.sendFeedbackMail

object Actions: KoinComponent {
    val pause = R.id.action_pause
    val feedback = R.id.action_feedback
    val calibrationFeedback = R.id.action_calibration_feedback
    val calibrate = R.id.action_calibrate

    /**
     * The game, subscription manager and scopes are fetched from Koin at each call rather than
     * held.
     */
    suspend fun sendFeedBack(context: Context) {
        val game: RhythmGame = get()
        game.tracker.trackEvent(
            Category.ACTIVATION,  "Pressed feedback button",
            PropertyMapBuilder.exercisePattern(get<SubscriptionManager>())
        )

        // When the game has no current activity, no mail opens, but the event has already been
        // tracked.
        get<CoroutineScopes>().withUiContext {
            game.activity?.let { activity -> activity.sendFeedbackMail(context.getString(R.string.feedback_mail_body_template)) }
        }
    }
}
