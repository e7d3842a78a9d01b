/*
 * Defines a note length as a fraction of a whole note plus a notation symbol. Lengths are compared
 * with a small tolerance so that float rounding can't flip the result.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable

interface Duration : Serializable {

    fun partOfWhole(): Float

    val notationSymbol: String

    fun isLongerThan(otherDuration: Duration) =
        this.partOfWhole() > otherDuration.partOfWhole() + comparisonDelta

    /**
     * The OrEqual variants widen the strict test by comparisonDelta. For example, 0.1249995
     * against 0.125 is shorter-or-equal but not shorter.
     */
    fun isLongerOrEqualThan(otherDuration: Duration) =
        this.partOfWhole() > otherDuration.partOfWhole() - comparisonDelta

    fun isShorterThan(otherDuration: Duration) =
        this.partOfWhole() < otherDuration.partOfWhole() - comparisonDelta

    fun isShorterOrEqualThan(otherDuration: Duration) =
        this.partOfWhole() < otherDuration.partOfWhole() + comparisonDelta

    fun isEqualPartOfWholeWith(otherDuration: Duration): Boolean =
        Math.abs(this.partOfWhole() - otherDuration.partOfWhole()) < comparisonDelta

    companion object {
        /**
         * This is a Double, so each comparison above widens the floats to Double first.
         */
        val comparisonDelta = 0.000001
    }
}
