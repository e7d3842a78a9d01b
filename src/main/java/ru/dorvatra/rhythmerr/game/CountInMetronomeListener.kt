/*
 * Relays metronome events to subscription channels during a count-in. Each tick shows the count-in
 * and sends the beat as a position with zero fraction, and stop hides the count-in; subclasses can
 * extend onStop.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.MusicPosition

open class CountInMetronomeListener : Metronome.Listener, KoinComponent {
    private val subscriptionManager by inject<SubscriptionManager>()
    /**
     * Reading subscriptionManager here makes the lazy Koin injection resolve as soon as the
     * listener is constructed.
     */
    private val beatChannel = subscriptionManager.music.position
    private val countInChannel = subscriptionManager.exercise.showCountIn

    override suspend fun onStop() {
        countInChannel += false
    }

    override suspend fun onTick(beatNumber: Int) {
        countInChannel += true
        beatChannel += MusicPosition(beatNumber, 0f)
    }
}
