/*
 * Holds the schedule for one playback session: sounds and tasks keyed by music time, where the
 * integer part is the measure and the fraction is the position inside it. Each scheduling call
 * runs inside the sequencer's audio context, raises measureCount when needed and, when two entries
 * share a time, moves the older one slightly earlier. fetchAndRemoveTasks drains tasks by time
 * window, and time queries go to the TimeController built from the same MusicParams.
 */
package ru.dorvatra.rhythmerr.audio

import java.util.SortedMap
import java.util.TreeMap
import kotlin.math.ceil

class SequencerSession internal constructor(
    val musicParams: MusicParams,
    val sequencer: Sequencer
) {
    internal val timeController = TimeController(musicParams)

    internal val tasks = TreeMap<Double, SequencerTask>()
    internal val sounds = TreeMap<Double, PlaySoundTask>()

    internal val finishTasks = mutableListOf<SequencerTask>()

    /**
     * total count of measures that could be scheduled for this session
     */
    var measureCount = 1

    val currentMusicTime
        get() = timeController.getMusicTimeWithExtrapolation()

    val currentSequencerTime
        get() = timeController.getCurrentTime()

    suspend fun schedule(measure: Int, position: Float, task: SequencerTask) {
        schedule(at(measure, position), task)
    }

    suspend fun schedule(measure: Int, position: Float, soundTask: PlaySoundTask) {
        schedule(at(measure, position), soundTask)
    }

    /**
     * Measure 2 at position 0.5 gives music time 2.5.
     */
    private fun at(measure: Int, position: Float) = measure.toDouble() + position

    suspend fun schedule(musicTime: Double, soundTask: PlaySoundTask) {
        sequencer.withAudioContext {
            updateMeasureCount(musicTime)
            sounds.putShiftingExisting(musicTime, soundTask)
        }
    }

    suspend fun schedule(musicTime: Double, task: SequencerTask) {
        sequencer.withAudioContext {
            updateMeasureCount(musicTime)
            tasks.putShiftingExisting(musicTime, task)
        }
    }

    /**
     * ceil means scheduling at 2.5 raises measureCount to at least 3, and the count never shrinks.
     */
    private fun updateMeasureCount(musicTime: Double) {
        measureCount = measureCount.coerceAtLeast(ceil(musicTime).toInt())
    }

    fun scheduleFinishTask(task: SequencerTask) {
        finishTasks.add(task)
    }

    suspend fun finish() {
        tasks.clear()
        sounds.clear()
        finishTasks.clear()
    }

    /**
     * The range [from, to) is copied into a new list before it is cleared, so the returned tasks
     * remain after removal.
     */
    internal fun fetchAndRemoveTasks(fromTimeInclusive: Double, toTimeExclusive: Double): List<SequencerTask> {
        val result = tasks.subMap(fromTimeInclusive, true, toTimeExclusive, false)
            .run { values.toMutableList() }
        tasks.subMap(fromTimeInclusive, true, toTimeExclusive, false).clear()
        return result
    }

    fun musicTime(uptimeMs: Long): Float {
        return timeController.getMusicTime(uptimeMs)
    }

    /**
     * The new entry keeps the requested key, and any displaced entry is reinserted 1e-8 earlier;
     * this repeats while that earlier slot is also taken.
     */
    private fun <T> SortedMap<Double, T>.putShiftingExisting(musicTime: Double, task: T) {
        var time = musicTime
        var previous: T? = put(time, task)
        while (previous != null) {
            time -= shiftTimeValue
            previous = put(time, previous)
        }
    }

    companion object {
        private val shiftTimeValue = 1e-8
    }
}
