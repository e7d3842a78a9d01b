/*
 * Keeps every registered message channel in one set behind a single lock, so an owner can be
 * unsubscribed from all channels at once, all channels can be reset, and the last values of the
 * Values channels can be captured into a serializable snapshot and later sent back. The channel
 * holder properties are each built with this manager as it initializes.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

import java.io.Serializable

import ru.dorvatra.rhythmerr.game.subscriptions.messages.SurveyChannels
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ExerciseParamsControlChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.RoadmapChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.BasicChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.ExerciseChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.ExerciseSessionChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.MusicParamsChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.SlidesChannelsHolder

class SubscriptionManager {

    /**
     * Insertion-ordered set, so a repeated registration is ignored and Values channels keep their
     * registration order for snapshots.
     */
    private val allChannels = mutableSetOf<MessageChannel<*>>()
    private val sync = Any()
    /**
     * Every read or change of allChannels goes through this one lock.
     */
    private fun <T> atomic(block: () -> T) = synchronized(sync) {
        block()
    }

    fun registerChannel(channel: MessageChannel<*>): Unit = atomic {
        allChannels.add(channel)
    }

    fun unsubscribeOwnerFromAllChannels(owner: Any) = atomic {
        allChannels.forEach { it.unsubscribeOwner(owner) }
    }

    fun resetAllChannels() = atomic {
        allChannels.forEach { it.reset() }
    }

    /**
     * These are declared after allChannels and sync, so both already exist when these constructors
     * receive this manager.
     */
    val basicUi = BasicChannelsHolder(this)
    val slides = SlidesChannelsHolder(this)
    val surveys = SurveyChannels(this)
    val music = MusicParamsChannelsHolder(this)
    val exercise = ExerciseChannelsHolder(this)
    val session = ExerciseSessionChannelsHolder(this)
    val roadmap = RoadmapChannelsHolder(this)
    val exerciseParamsControl = ExerciseParamsControlChannelsHolder(this)


    /**
     * This does not lock by itself, so call it only inside atomic.
     */
    private fun stickyChannels(): List<MessageChannel.Values<*>> =
        allChannels.filterIsInstance<MessageChannel.Values<*>>()

    data class Snapshot(val values: List<Serializable?>) : Serializable

    fun createValuesSnapshot(): Snapshot {
        return Snapshot(atomic {
            stickyChannels().map { it.lastValue }.toList()
        })
    }

    // Values are matched to the sticky channels by registration order.
    fun restoreValues(snapshot: Snapshot) = atomic {
        // zip stops at the shorter list, so with three Values channels and two saved values, only
        // the first two channels are sent a value.
        stickyChannels()
            .zip(snapshot.values)
            .forEach { (chan, value) ->
                @Suppress("UNCHECKED_CAST")
                (chan as MessageChannel<Serializable?>).send(value)
            }
    }

}
