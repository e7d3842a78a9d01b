/*
 * Stores the user's chosen accuracy level in preferences and computes a timing tolerance from it.
 * The base tolerance is 1/48 in strict mode or 1/24 otherwise, and a level's coefficient scales
 * it. Strict mode applies when the figures include any of the listed strict figures.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.rhythm.CustomDuration

class AccuracyManager: KoinComponent {
    private val preferences: Preferences by inject()

    /**
     * Falls back to MEDIUM when nothing is stored. The setter writes straight to preferences, and
     * no copy is kept in memory.
     */
    var accuracyLevel: AccuracyLevel
        get() = preferences.accuracyLevel ?: AccuracyLevel.MEDIUM
        set(value) { preferences.accuracyLevel = value }

    /**
     * A smaller coefficient shrinks the tolerance, so lower values mean stricter timing. For
     * example, PRO keeps 40% of the base window.
     */
    enum class AccuracyLevel(val accuracyCoeff: Float, val resId: Int) {
        LOW(1.2f, R.string.accuracy_low),
        LOWER(1.1f, R.string.accuracy_lower),
        MEDIUM(1f, R.string.accuracy_medium),
        HIGHER(0.75f, R.string.accuracy_higher),
        HIGH(0.5f, R.string.accuracy_high),
        PRO(0.4f, R.string.accuracy_pro)
    }

    companion object {
        val strictAccuracy = 1 / 48f
        val defaultAccuracy = 1 / 24f

        val figuresToCheckStrict = setOf(
            RhythmicFigure.F9,
            RhythmicFigure.F10,
            RhythmicFigure.F11,
            RhythmicFigure.F12,
            RhythmicFigure.F13,
            RhythmicFigure.F14,
            RhythmicFigure.F15,
            RhythmicFigure.F16,
            RhythmicFigure.F17
        )

        /**
         * True when any given figure is in the strict set; an empty set gives false.
         */
        fun isStrictCheckForFigures(figures: Set<RhythmicFigure>): Boolean {
            return figuresToCheckStrict.intersect(figures).isNotEmpty()
        }

        fun accuracyThresholdDuration(thresholdPartOfWhole: Float): CustomDuration {
            return CustomDuration(thresholdPartOfWhole)
        }

        /**
         * Example: strict mode with HIGH's 0.5 gives 1/48 × 0.5 = 1/96. Non-strict mode with LOW's
         * 1.2 gives 1/24 × 1.2 = 0.05.
         */
        fun getAccuracy(strictMode: Boolean, coeff: Float = 1f): Float {
            return (if (strictMode) strictAccuracy else defaultAccuracy) * coeff
        }
    }
}
