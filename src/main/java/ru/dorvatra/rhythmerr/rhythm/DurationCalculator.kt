/*
 * Converts between note durations, fractions of a measure and milliseconds for one fixed time
 * signature and tempo. The measure length in ms is the base that every conversion scales by.
 */
package ru.dorvatra.rhythmerr.rhythm

import kotlin.math.roundToLong

class DurationCalculator(
    private val timeSignature: TimeSignature,
    private val tempoBpm: Int
) {
    /**
     * toLong truncates toward zero, while partOfMeasureToMs rounds, so a round trip can drift by a
     * millisecond.
     */
    fun noteDurationToMs(duration: Duration): Long =
        (measureLengthDurationMs() * timeSignature.partOfMeasure(duration)).toLong()

    fun noteDurationToMs(partOfWhole: Float): Long =
        (measureLengthDurationMs() * timeSignature.partOfMeasure(partOfWhole)).toLong()

    fun measureLengthDurationMs(): Long =
        timeSignature.measureLengthMs(tempoBpm.toLong())

    fun msToPartOfMeasure(ms: Long) = ms.toFloat() / measureLengthDurationMs()

    /**
     * Divides by the ms length of a whole note, which is the measure length times the fraction of
     * a measure a whole note covers.
     */
    fun msToPartOfWhole(ms: Long): Float = ms / (measureLengthDurationMs() * timeSignature.partOfMeasure(StandardDuration.WHOLE))

    fun partOfMeasureToMs(partOfMeasure: Float): Long =
        (measureLengthDurationMs() * partOfMeasure).roundToLong()

    fun partOfMeasure(duration: StandardDuration): Float =
        msToPartOfMeasure(noteDurationToMs(duration))

}
