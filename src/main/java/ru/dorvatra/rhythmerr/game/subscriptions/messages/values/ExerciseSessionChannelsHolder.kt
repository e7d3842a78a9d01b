/*
 * Exposes two integer channels, bound to the given SubscriptionManager, for minute counts about
 * the practice session.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.intChannel

class ExerciseSessionChannelsHolder(
    manager: SubscriptionManager,
) : ChannelsHolder {
    val recommendContinuePracticeMin = intChannel(manager)
    val remainingFreeTimeMin = intChannel(manager)
}
