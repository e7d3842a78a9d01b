/*
 * Indexes a pattern as a sorted set of onset times of its playable beats, measured in measures, so
 * 1.5 is halfway into the second measure. buildTimeIndex walks the beats and adds each beat's
 * measure fraction. Rests move time forward but add no point. Callers can slice the set by measure
 * range or snap a time to the nearest onset.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable
import java.util.SortedSet
import kotlin.collections.sortedSetOf
import kotlin.math.abs

data class PatternTimeline(
    val timeSignature: TimeSignature,
    val items: SortedSet<Float>
) : Serializable {

    /**
     * Counted from the last onset, so trailing rests add nothing. A last onset at 2.75 gives 3,
     * and an empty set gives 0.
     */
    val measureCount: Int = items.maxOrNull()?.let { it.toInt() + 1 } ?: 0

    /**
     * subSet returns a view of items over the half-open range [from, to).
     */
    fun part(fromMeasure: Float, toMeasureExcluding: Float): PatternTimeline =
        PatternTimeline(
            timeSignature,
            items.subSet(fromMeasure, toMeasureExcluding)
        )

    /**
     * Linear scan that returns null when the set is empty. On a tie the earlier onset wins,
     * because iteration is ascending.
     */
    fun nearestBeat(time: Float): Float? =
        items.minByOrNull {
            abs(
                time - it
            )
        }

    companion object {

        fun empty(timeSignature: TimeSignature) = PatternTimeline(timeSignature, sortedSetOf())

        fun createTimelineForPattern(pattern: Pattern): PatternTimeline =
            PatternTimeline(
                pattern.timeSignature,
                buildTimeIndex(pattern.sequence(), pattern.timeSignature)
            )

        internal fun buildTimeIndex(
            beatsSequence: Iterable<Beat>,
            timeSignature: TimeSignature
        ): SortedSet<Float> =
            sequence {
                var time = 0f
                beatsSequence.forEach { beat ->
                    if (beat.playable()) {
                        yield(time)
                    }
                    // Time advances for rests too: a rest of 0.25 measure followed by a note puts
                    // the note at 0.25. Equal times, such as those after a zero-length beat,
                    // collapse into one point.
                    time += timeSignature.partOfMeasure(beat.duration())
                }
            }.toSortedSet()
    }
}
