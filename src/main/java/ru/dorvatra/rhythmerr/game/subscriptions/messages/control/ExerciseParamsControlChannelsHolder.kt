/*
 * Groups the command channels for exercise parameter requests: one carries ChangeAccuracyLevel
 * messages and the other carries ChangeTempo messages, both created with the given manager.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.control

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.commandsChannel

class ExerciseParamsControlChannelsHolder(manager: SubscriptionManager) : ChannelsHolder {
    val changeAccuracyLevelRequest = commandsChannel<ChangeAccuracyLevel>(manager)
    val changeTempoRequest = commandsChannel<ChangeTempo>(manager)
}
