/*
 * Holds a time signature as beats over note value and derives the measure length as a share of a
 * whole note, positions within a measure and measure time at a tempo. The companion guesses a
 * signature for a beat sequence from its total length.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class TimeSignature(beats: Int, noteValue: Int) : Serializable {

    private val beats: Int;
    private val noteValue: Int;
    private val duration: Duration;

    init {
        this.beats = beats;
        this.noteValue = noteValue;
        // E.g. 3/4 gives a measure of 0.75 of a whole note.
        this.duration = CustomDuration(beats.toFloat() / noteValue);
    }

    fun beats(): Int {
        return beats;
    }

    fun noteValue(): Int {
        return noteValue;
    }

    fun partOfMeasure(duration: Duration): Float {
        return this.partOfMeasure(duration.partOfWhole());
    }

    fun partOfMeasure(partOfWhole: Float): Float {
        // For 4/4 a quarter (0.25) gives 0.25*4/4 = 0.25 of a measure; for 3/4 it gives 0.25*4/3 ≈
        // 0.333.
        return partOfWhole * noteValue() / beats();
    }

    fun measureLengthMs(tempoBpm: Long): Long {
        // Ignores noteValue and uses integer division: 4 beats at 120 bpm gives 240000/120 = 2000
        // ms; a tempo of zero throws ArithmeticException.
        return beats * 60 * 1000 / tempoBpm
    }

    fun measureDuration(): Duration {
        return this.duration;
    }

    override fun toString(): String {
        return String.format(Locale.US, "%d/%d", beats, noteValue);
    }

    companion object {

        val DEFAULT: TimeSignature = TimeSignature(4, 4);
        val SIZE_3_4: TimeSignature = TimeSignature(3, 4);
        val SIZE_5_4: TimeSignature = TimeSignature(5, 4);

        private val STANDARD_SIGNATURES: List<TimeSignature> = listOf(DEFAULT, SIZE_3_4, SIZE_5_4);

        fun tryDetect(sequence: Iterable<Beat>): TimeSignature? {

            val summaryDuration: Float = CustomDuration.summaryDuration(sequence);
            for (signature in STANDARD_SIGNATURES) {
                // Signatures are tried in list order, so a total of 1.0 returns DEFAULT.
                if (abs(summaryDuration - signature.measureDuration().partOfWhole()) < Duration.comparisonDelta) {
                    return signature;
                }
            }

            // Otherwise fall back to an n/4 signature when the length is a whole number of quarters
            val quarters = (summaryDuration / StandardDuration.QUARTER.partOfWhole()).roundToInt()
            // E.g. 1.5 rounds to 6 quarters and returns 6/4; 0.875 is 3.5 quarters, rounds to 4,
            // fails this check and yields null.
            if (abs(summaryDuration - quarters * StandardDuration.QUARTER.partOfWhole()) < Duration.comparisonDelta) {
                return TimeSignature(
                    quarters, 4
                );
            }

            return null;

        }

    }

}
