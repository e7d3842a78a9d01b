/*
 * Placeholder game state for an exercise constructor that only measures interest. init logs the
 * opening, shows seven info slides, and sets the title and the return action. The first main
 * action shows a not-yet-available message and relabels the button to a send-email prompt. The
 * second main action opens a feedback mail and returns to the level list, while the alternative
 * action returns at once.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage
import ru.dorvatra.rhythmerr.game.ui.SlidesPresenter
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.ui.qa.sendFeedbackMail

class ExerciseConstructorStub: GameState() {
    /**
     * Set by the first main-action press and never reset here, so every later press takes the
     * feedback path.
     */
    var hasReadSlides = false

    override suspend fun init() {
        super.init()

        eventTracker.trackEvent(Category.ACTIVATION, "Constructor: Opened smoke test slides")

        val slidePresenter = SlidesPresenter(subscriptionManager, trackId = "Constructor")
        slidePresenter.present(listOf(
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_1),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_2),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_3),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_4),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_5),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_6),
                InfoSlide(R.string.exercise_constructor_smoke_test_slide_7)
        ))

        subscriptionManager.basicUi.run {
            sendTitle(R.string.exercise_constructor)
            sendAltActionName(R.string.action_return)
        }
    }

    // First press shows the "not yet available" message, the second one sends feedback and leaves
    override suspend fun mainAction() {
        if (hasReadSlides) {
            sendFeedback()
            returnToRoadmap()
        } else {
            showFeatureNotAvailableMessage()
        }
    }

    private fun showFeatureNotAvailableMessage() {
        // Set before the message is sent, so the relabelled main action maps to sendFeedback on
        // the next press.
        hasReadSlides = true

        eventTracker.trackEvent(Category.ACTIVATION, "Constructor: Pressed start button")
        subscriptionManager.basicUi.userMessage
                .send(UserMessage(R.string.exercise_constructor_not_yet_available))
        subscriptionManager.basicUi.sendMainActionName(R.string.send_email_prompt)
    }

    private fun sendFeedback() {
        eventTracker.trackEvent(Category.ACTIVATION, "Constructor: Pressed send email button")

        // With no activity attached, no mail is sent, but the event is still tracked and
        // mainAction still returns to the roadmap.
        game.activity?.run {
            val subject = getString(R.string.exercise_constructor_feedback_subject)
            sendFeedbackMail(subject = subject)
        }
    }

    override suspend fun altAction() {
        returnToRoadmap()
    }

    private suspend fun returnToRoadmap() {
        game.withController {
            showLevelsList()
        }
    }
}
