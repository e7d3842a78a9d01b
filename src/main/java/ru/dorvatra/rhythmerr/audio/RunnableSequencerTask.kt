package ru.dorvatra.rhythmerr.audio

/**
 * Passthrough task
 */
open class RunnableSequencerTask(delayWithSound: Boolean = false, val runnable: suspend () -> Unit) :
    SequencerTask(delayWithSound) {

    override suspend fun execute() {
        // Runs the supplied block as is, with no extra timing.
        runnable()
    }

    /**
     * Passthrough task with automatical sound latency synchronization
     */
    class SyncWithSound(runnable: suspend () -> Unit) : RunnableSequencerTask(true, runnable)
}
