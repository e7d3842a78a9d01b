/*
 * Groups two string channels for surveys, one for the question JSON and one for the current
 * answer, both created with the given manager.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.channel

class SurveyChannels(manager: SubscriptionManager) : ChannelsHolder {
    val questionJson = channel<String>(manager)
    val currentAnswer = channel<String>(manager)
}
