/*
 * Groups the two value channels for the slides screen, the slide deck and its track id, each
 * created against the given subscription manager with an initial value.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.MessageChannel
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.channel

class SlidesChannelsHolder(manager: SubscriptionManager) : ChannelsHolder {
    val slides: MessageChannel.Values<Slides> = channel(manager, Slides())
    val trackId: MessageChannel.Values<String?> = channel(manager, "")
}
