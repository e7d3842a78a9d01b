/*
 * Holds the playback parameter channels, starting at 120 BPM, the default time signature and a
 * position of beat -1 with a NaN music time.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.channel
import ru.dorvatra.rhythmerr.game.subscriptions.intChannel
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class MusicParamsChannelsHolder(
    manager: SubscriptionManager
): ChannelsHolder {
    val tempoBpm = intChannel(manager, 120)
    val timeSignature = channel<TimeSignature>(manager, TimeSignature.DEFAULT)
    val position = channel<MusicPosition>(manager, MusicPosition(-1, Float.NaN))
}
