package ru.dorvatra.rhythmerr.audio

import org.koin.core.component.KoinComponent

/**
 * A task to be executed by sound synchronization engine.
 *
 * @param isDelayWithSound pass true so engine will try to synchronize this task with sound via the latency
 *
 * Implements KoinComponent, so system components can be obtained via Koin inside it
 */
abstract class SequencerTask(val isDelayWithSound: Boolean = false) : KoinComponent {
    /**
     * Called by the engine at the task's scheduled music time.
     */
    abstract suspend fun execute()
}
