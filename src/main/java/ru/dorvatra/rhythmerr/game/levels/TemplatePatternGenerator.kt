/*
 * Builds concrete patterns by placing figure notation into every mask of one LevelTemplate. With a
 * single figure, its notation is used directly. With several figures, ordered pairs of distinct
 * figures are joined first. The resulting strings are then deduplicated and parsed.
 */
package ru.dorvatra.rhythmerr.game.levels

import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternNotationSupport
import ru.dorvatra.rhythmerr.rhythm.RhythmFactory

class TemplatePatternGenerator(val template: LevelTemplate, val figures: Set<RhythmicFigure>) {

    fun getPatterns(): List<Pattern> {
        val figureNotations = if (isCombineFigures()) buildFigureCombinations() else figures.map(RhythmicFigure::patternNotation)
        val list = placeFigureToTemplate(figureNotations)
        return RhythmFactory.parser().parsePatternList(list)
    }

    private fun isCombineFigures() = figures.size > 1

    /**
     * Builds every ordered pair of distinct figures, so {F1, F2} yields both (F1, F2) and (F2,
     * F1). Joined notations that come out equal are dropped by toSet.
     */
    private fun buildFigureCombinations() = mutableListOf<Pair<RhythmicFigure, RhythmicFigure>>().run {
        figures.forEach { f1 ->
            figures.filter { f2 -> f2 != f1 }.forEach { f2 -> add(Pair(f1, f2)) }
        }
        map { PatternNotationSupport.join(it.first, it.second) }.toSet()
    }

    /**
     * For each notation and each mask, every "[n]" slot is replaced. For example, mask
     * "4,[4],(4),[4]" with "8, 8" gives "4,8, 8,(4),8, 8". The final toSet removes repeats, such
     * as the duplicated masks in SIZE_5_4_COMBO.
     */
    private fun placeFigureToTemplate(figures: Collection<String>) = mutableListOf<String>().run {
        figures.forEach { formula ->
            template.patternMasks.forEach { mask ->
                // Every "[n]" slot of the mask gets the figure notation
                add(figureReplaceRegex.replace(mask) { _ -> formula })
            }
        }
        toSet().toMutableList()
    }


    companion object {
        /**
         * Matches a single digit inside the brackets only.
         */
        private val figureReplaceRegex = Regex("\\[(\\d)\\]")
    }
}
