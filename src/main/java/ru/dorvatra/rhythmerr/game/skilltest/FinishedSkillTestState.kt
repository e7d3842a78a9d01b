/*
 * Shown once the skill test ends: it posts an explanation message, labels the main action as
 * starting practice, and the main action starts a lesson through the game controller.
 */
package ru.dorvatra.rhythmerr.game.skilltest

import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.GameState
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage

class FinishedSkillTestState : GameState() {

    /**
     * Resolved from Koin on every read rather than cached.
     */
    private val roadmap: Roadmap get() = get()

    override suspend fun init() {
        super.init()
        with(subscriptionManager.basicUi) {
            // A current skill index above 0 gets the general explanation; index 0 gets the
            // first-level variant.
            userMessage += UserMessage(
                if (with(Roadmap) { roadmap.currentSkill.index() } > 0)
                    R.string.skill_test_finished_explanation
                else R.string.skill_test_finished_explanation_first_level
            )
            sendMainActionName(R.string.action_start_practicing)
        }
    }

    override suspend fun mainAction() {
        game.withController {
            startLesson()
        }
    }

}
