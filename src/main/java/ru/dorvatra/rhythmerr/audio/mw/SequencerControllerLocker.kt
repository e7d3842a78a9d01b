/*
 * Runs suspend tasks on the audio scope's context while holding the native sequencer lock, and
 * releases it even when the task throws.
 */
package ru.dorvatra.rhythmerr.audio.mw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import nl.igorski.lib.audio.nativeaudio.SequencerController

class SequencerControllerLocker(
        val sequencerController: SequencerController,
        val audioScope: CoroutineScope
) {

    // Nested withLock calls share one native lock; only the outermost call locks and unlocks it.
    private var lockDepth = 0

    /**
     * Example: an outer call goes 0→1 and locks natively, a nested call goes 1→2 without locking,
     * then unlocks return 2→1 and 1→0, freeing the native lock last.
     */
    suspend fun <T> withLock(taskName: String, task: suspend () -> T): T {
        return withContext(audioScope.coroutineContext) {
            lock()
            try {
                task()
            } finally {
                unlock()
            }
        }
    }

    private fun lock() {
        if (lockDepth == 0) {
            sequencerController.lock()
        }
        lockDepth++
    }

    private fun unlock() {
        if (lockDepth <= 0) throw IllegalStateException("Not locked")
        if (lockDepth == 1) {
            sequencerController.unlock()
        }
        lockDepth--
    }
}
