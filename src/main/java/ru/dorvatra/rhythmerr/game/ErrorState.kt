/*
 * Failure state. Init reports the exception to the tracker, shows an attention-flagged generic
 * error message and labels the main action as return. The main action then sends the player to the
 * levels list.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage

class ErrorState(
    private val exception: Exception
) : GameState() {
    override suspend fun init() {
        super.init()

        tracker().trackError("Got error state", exception)

        val basicUi = subscriptionManager.basicUi
        basicUi.userMessage += UserMessage(
            R.string.something_went_wrong,
            attention = true,
        )
        basicUi.sendMainActionName(R.string.action_return)
    }

    override suspend fun mainAction() {
        game().withController {
            showLevelsList()
        }
    }

    override val isRequiresAudioEngine = false
}
