/*
 * Groups the general screen channels, each created against the one SubscriptionManager passed in,
 * with starting values such as an empty layout, an empty message and a visible back button. The
 * helper methods wrap raw text or resource ids in StringValue before sending, so callers can pass
 * a plain String or Int instead.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.StringValue
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.booleanChannel
import ru.dorvatra.rhythmerr.game.subscriptions.channel
import ru.dorvatra.rhythmerr.game.subscriptions.stringChannel
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout

class BasicChannelsHolder(
    manager: SubscriptionManager,
) : ChannelsHolder {
    val mainActionName = stringChannel(manager)
    val altActionName = stringChannel(manager)
    val availableActions = channel<ActionsIdList>(manager, ActionsIdList())
    val title = stringChannel(manager)
    val uiLayout = channel<UserInterfaceLayout>(manager, UserInterfaceLayout.EMPTY)
    val userPrompt = stringChannel(manager)
    val userMessage = channel<UserMessage>(manager, UserMessage(R.string.empty))
    val showBackButton = booleanChannel(manager, true)

    fun sendTitle(resId: Int) {
        title.send(StringValue.ByResId(resId))
    }

    /**
     * The overloads choose ByValue for literal text and ByResId for a resource id.
     */
    fun sendMainActionName(name: String) {
        mainActionName.send(StringValue.ByValue(name))
    }

    fun sendMainActionName(resId: Int) {
        mainActionName.send(StringValue.ByResId(resId))
    }

    fun sendAltActionName(resId: Int) {
        altActionName.send(StringValue.ByResId(resId))
    }

    /**
     * Sends StringValue.empty to both action-name channels together, so neither action keeps its
     * previous label.
     */
    fun hideMainAndAltActions() {
        mainActionName.send(StringValue.empty)
        altActionName.send(StringValue.empty)
    }

    /**
     * Replaces the message with one pointing at R.string.empty rather than sending null, matching
     * the channel's starting value.
     */
    fun clearMessage() {
        userMessage += UserMessage(R.string.empty)
    }
}
