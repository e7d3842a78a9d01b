/*
 * Implements a small publish-subscribe channel. Each instance registers with a SubscriptionManager
 * when it is built, and subscribers are grouped by the CoroutineScope they pass in. Sending
 * launches one coroutine per scope, which hands the message to that scope's subscriptions in turn.
 * Commands delivers every message. Values remembers the last message, drops repeats unless
 * sendEqualUpdate is set, and replays the current value to each new subscriber. Subscribers may
 * name an owner, so a whole fragment or activity can be removed at once, and owners with an active
 * flag are skipped while inactive.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvatra.rhythmerr.ui.BaseActivity
import ru.dorvatra.rhythmerr.ui.BaseFragment

/**
 * Seems not thread safe due to coroutines usage!
 */
abstract class MessageChannel<T : Serializable?> private constructor(manager: SubscriptionManager) {

    /**
     * Runs for both subclasses, so every channel is registered with the manager as soon as it is
     * constructed.
     */
    init {
        manager.registerChannel(this)
    }

    class Commands<T : Serializable?>(manager: SubscriptionManager) : MessageChannel<T>(manager)

    class Values<T : Serializable?>(
        manager: SubscriptionManager,
        val initialValue: T? = null,
        val sendEqualUpdate: Boolean = false
    ) : MessageChannel<T>(manager) {

        /**
         * Starts at initialValue, so with intChannel's 0 a first send(0) is dropped while send(1)
         * is delivered.
         */
        var lastValue: T? = initialValue
            private set

        override fun send(msg: T) {
            if (sendEqualUpdate || msg != lastValue) super.send(msg)
            // Updated even when delivery is skipped.
            lastValue = msg
        }

        override fun addSubscription(scope: CoroutineScope, subscription: Subscription) {
            super.addSubscription(scope, subscription)
            // New subscribers immediately receive the current value
            scope.launch {
                // Read when the coroutine runs, not at subscribe time, so a null value replays
                // nothing and a value sent in between may be the one replayed.
                lastValue?.let {
                    subscription.send(it)
                }
            }
        }

        override fun reset() {
            super.reset()

            // Going through send notifies subscribers only if the value differs, while a null
            // initial value is cleared silently.
            if (initialValue != null)
                send(initialValue)
            else
                lastValue = null
        }
    }

    inner class Subscription(
        val actor: suspend (T) -> Unit,
        val owner: Any? = null
    ) {
        val checkActivity: Boolean
        init {
            checkActivity = owner is WithActiveFlag
        }
        suspend fun send(msg: T) {
            // Messages for an inactive owner are dropped, not queued.
            if (checkActivity && !(owner as WithActiveFlag).isActive) return
            actor(msg)
        }
    }

    private fun scopeSubscriptions(scope: CoroutineScope) : MutableCollection<Subscription> =
        subscriptions.getOrPut(scope) { mutableSetOf() }

    private val subscriptions : MutableMap<CoroutineScope, MutableCollection<Subscription>> = mutableMapOf()
    private val subscribedOwners : MutableSet<Any> = mutableSetOf()

    open fun addSubscription(scope: CoroutineScope, subscription: Subscription) {
        scopeSubscriptions(scope).add(subscription)
    }

    fun unsubscribeOwner(owner: Any) {
        if (owner in subscribedOwners) {
            subscriptions.forEach {
                it.value.removeAll { subscription ->
                    subscription.owner == owner
                }
            }
            subscribedOwners.remove(owner)
        }
    }

    /**
     * Matches by function equality, so only the same lambda object given to subscribe is removed,
     * and subscribedOwners is left unchanged.
     */
    fun unsubscribe(actor: suspend (Any?) -> Unit) {
        subscriptions.forEach {
            it.value.removeAll { subscription ->
                subscription.actor == actor
            }
        }
    }

    fun subscribe(
        scope: CoroutineScope,
        owner: Any? = null,
        actor: suspend (T) -> Unit
    ) {
        addSubscription(scope, Subscription(actor, owner))
        if (owner != null) subscribedOwners.add(owner)
    }

    open fun send(msg: T) {
        subscriptions.forEach {
            // Scopes run independently, but within one scope each actor finishes before the next
            // one starts.
            it.key.launch {
                it.value.forEach { subscription ->
                    subscription.send(msg)
                }
            }
        }
    }

    @Suppress("unused")
    operator fun plusAssign(msg: T) { send(msg) }

    open fun reset() {}
}

/**
 * The fragment is the owner, so unsubscribeOwner(this) removes these.
 */
fun <T : Serializable?> BaseFragment.subscribe(channel: MessageChannel<T>, actor: suspend (T) -> Unit) {
    channel.subscribe(mainScope, this, actor)
}

fun <T : Serializable?> BaseActivity.subscribe(channel: MessageChannel<T>, actor: suspend (T) -> Unit) {
    channel.subscribe(mainScope, this, actor)
}

fun intChannel(manager: SubscriptionManager, initialValue: Int = 0): MessageChannel.Values<Int> =
    MessageChannel.Values(manager, initialValue)

fun booleanChannel(manager: SubscriptionManager, initialValue: Boolean = false): MessageChannel.Values<Boolean> =
    MessageChannel.Values(manager, initialValue)

fun stringChannel(manager: SubscriptionManager): MessageChannel.Values<StringValue> =
    MessageChannel.Values(manager, StringValue.empty)

fun <T : Serializable?> channel(manager: SubscriptionManager, initialValue: T? = null): MessageChannel.Values<T> =
    MessageChannel.Values(manager, initialValue)

fun <T : Serializable> commandsChannel(manager: SubscriptionManager): MessageChannel.Commands<T> =
    MessageChannel.Commands(manager)
