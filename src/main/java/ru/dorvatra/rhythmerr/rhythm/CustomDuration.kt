/*
 * Wraps an arbitrary fraction of a whole note as a Duration, such as the summed length of several
 * beats.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.util.Locale

class CustomDuration(
    private val partOfWhole: Float
): Duration {

    constructor(beats: Iterable<Beat>): this(
        summaryDuration(beats)
    )

    override fun partOfWhole(): Float =
        partOfWhole

    override val notationSymbol: String
        get() = try {
            // Reuses the standard symbol when byPartOfWhole accepts the value. On any exception it
            // falls back to four decimals with Locale.US, so the separator is always a dot: 0.3
            // prints as 0.3000.
            StandardDuration.byPartOfWhole(partOfWhole()).notationSymbol
        } catch (e: Exception) {
            "%.4f".format(Locale.US, partOfWhole())
        }

    override fun toString(): String =
        notationSymbol

    companion object {
        /**
         * Plain float sum; an empty iterable gives 0.
         */
        fun summaryDuration(beats: Iterable<Beat>): Float =
            beats.fold(0f) { acc, beat ->
                acc + beat.partOfWhole()
            }

        val MOMENT = CustomDuration(0f)
    }
}
