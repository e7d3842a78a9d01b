/*
 * Holds one command channel, created with the given manager, whose messages are plain Int values
 * named as the skill index of a rendered row.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.control

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.commandsChannel

class RoadmapChannelsHolder(manager: SubscriptionManager) : ChannelsHolder {
    val renderedRowWithSkillIndex = commandsChannel<Int>(manager)
}
