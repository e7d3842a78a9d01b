/*
 * Chooses the notation, parsed pattern and name resource to show for a figure collection. One
 * figure uses its own values, and two are joined into one notation under a combination name. Any
 * other size gives null notation and pattern.
 */
package ru.dorvatra.rhythmerr.game.levels

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternNotationSupport
import ru.dorvatra.rhythmerr.rhythm.RhythmFactory

class FiguresSetPresenter(
    val figures: Collection<RhythmicFigure>
) {
    fun getPatternNotation(): String? =
        when (figures.size) {
            1 -> figures.first().patternNotation
            2 -> PatternNotationSupport.join(figures.first(), figures.last())
            else -> null
        }

    fun getPattern(): Pattern? =
        getPatternNotation()?.let { RhythmFactory.parser().parsePattern(it) }

    fun getNameResId(): Int =
        when (figures.size) {
            1 -> figures.first().nameResId
            else -> R.string.figure_combination
        }
}
