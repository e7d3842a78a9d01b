/*
 * Holds a beat sequence together with its time signature. It formats through
 * PatternNotationSupport, builds a PatternTimeline of onsets, and lazily derives a total length of
 * at least one measure.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable

data class Pattern(
    val timeSignature: TimeSignature,
    val sequence: List<Beat> = emptyList()
): Serializable {

    /**
     * Takes the signature that tryDetect returns, or DEFAULT when it returns null.
     */
    constructor(
        sequence: Iterable<Beat>,
        ): this(
        TimeSignature.tryDetect(sequence) ?: TimeSignature.DEFAULT,
        sequence.toList()
    )

    fun sequence(): List<Beat> =
        sequence

    fun buildTimeline() =
        PatternTimeline.createTimelineForPattern(this)

    override fun toString(): String =
        PatternNotationSupport.format(this)

    val duration: Duration by lazy {
        val measureDuration = timeSignature.measureDuration()
        val summaryDuration = sequence().fold(0f) { acc, beat ->
            acc + beat.partOfWhole()
        }
        // The test is strict, so a sum equal to the measure also yields a CustomDuration. If the
        // measure is 1.0, a sum of 0.5 reports the measure and a sum of 1.25 reports
        // CustomDuration(1.25).
        if (summaryDuration < measureDuration.partOfWhole()) {
            measureDuration
        } else {
            CustomDuration(summaryDuration)
        }
    }
}
