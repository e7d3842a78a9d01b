package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.rhythm.PatternTimeline

class UserAnswerRecorder(
        private val session: SequencerSession,
        val startingMeasure: Int = 0
) {
    /**
     * Sorted sets drop duplicate taps with the same time and keep beats in time order for the
     * timeline.
     */
    private val userBeatsTimes = sortedSetOf<Long>()
    private val userBeats = sortedSetOf<Float>()

    fun recordBeat(eventTime: Long) = musicTime(eventTime).also {
        userBeats += it
        userBeatsTimes += eventTime
    }

    /**
     * Shifts times so the first recorded measure starts at zero.
     */
    private fun musicTime(eventTime: Long): Float = session.musicTime(eventTime) - startingMeasure

    fun buildUserAnswerTimeline() = PatternTimeline(
        session.musicParams.timeSignature,
        userBeats
    )

    val isEmpty get() = userBeats.isEmpty()
}
