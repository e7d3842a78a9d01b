/*
 * Sends a beat index to a channel on each run, counting 0, 1, 2 and on, and reset() makes the next
 * send 0 again.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.audio.SequencerTask
import ru.dorvatra.rhythmerr.game.subscriptions.MessageChannel

internal class UpdateCursorPositionTask(
    internal val game: RhythmGame,
    internal val accessor: MessageChannel<Int>
) : SequencerTask(true) {
    private var currentBeatIndex: Int = -1

    override suspend fun execute() {
        accessor.send(++currentBeatIndex)
    }

    fun reset() {
        currentBeatIndex = -1
    }
}
