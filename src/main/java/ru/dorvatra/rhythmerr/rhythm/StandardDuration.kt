/*
 * Lists the standard note lengths, each with a notation symbol, its share of a whole note and a
 * feature set, and looks them up by symbol or by length.
 */
package ru.dorvatra.rhythmerr.rhythm

import kotlin.math.abs

enum class StandardDuration(notationSymbol: String, duration: Float, vararg features: DurationFeature) : Duration {
    WHOLE(1),
    HALF(2),
    QUARTER(4),
    EIGHTH(8),
    SIXTEENTH(16),
    THIRTY_SECOND(32),
    SIXTY_FOURTH(64),
    DOTTED_EIGHTH("8.", 3 / 16f, DurationFeature.DOTTED),
    TRIPLET_NOTE("3", 1 / 12f, DurationFeature.QUARTER_GROUP),
    TWO_TRIPLET_NOTES("3x2", 1 / 6f, DurationFeature.QUARTER_GROUP),
    HALF_TRIPLET_NOTE("2/3", 1 / 6f, DurationFeature.HALF_GROUP);

    override val notationSymbol: String;
    private val duration: Float;
    val features: Set<DurationFeature>;


    init {
        this.notationSymbol = notationSymbol;
        this.duration = duration;
        this.features = features.toSet();
    }

    /**
     * Plain divisions use the divider as symbol and 1/divider as length, e.g. QUARTER gets "4" and
     * 0.25.
     */
    constructor(divider: Int) : this(divider.toString(), 1f / divider);

    override fun partOfWhole(): Float {
        return this.duration;
    }

    override fun toString(): String {
        return notationSymbol;
    }

    companion object {

        /**
         * Exact symbol match, e.g. "8." gives DOTTED_EIGHTH; any unknown symbol throws
         * IllegalArgumentException.
         */
        fun byNotation(notation: String): StandardDuration {
            values().forEach { sd -> if (sd.notationSymbol == notation) return sd };
            throw IllegalArgumentException("Non standard duration found for: " + notation)
        }

        /**
         * Returns the first constant in declaration order within Duration.comparisonDelta, so 1/6
         * gives TWO_TRIPLET_NOTES, never HALF_TRIPLET_NOTE, which has the same length; no match
         * throws.
         */
        fun byPartOfWhole(partOfWhole: Float): StandardDuration {
            values().forEach { sd ->
                if (abs(sd.partOfWhole() - partOfWhole) < Duration.comparisonDelta) return sd
            };
            throw IllegalArgumentException("Non standard duration found for: " + partOfWhole)
        }

    }

}
