package ru.dorvatra.rhythmerr.rhythm

import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure

/**
 * The rhythm notation of the roadmap, the level templates and the skill tests: beats separated by
 * commas, each a duration symbol of StandardDuration ("4", "8.", "3", "3x2", "2/3"), a rest in
 * brackets ("(8)"), for example "(8), 16, 16, 4".
 */
class PatternNotationSupport {

    fun parse(notation: String): List<Beat> =
        notation.split(SEPARATOR).map { parseBeat(it.trim()) }

    fun parsePattern(notation: String): Pattern =
        RhythmFactory.pattern(parse(notation))

    fun parsePatternList(notations: List<String>): List<Pattern> =
        notations.map { parsePattern(it) }

    private fun parseBeat(token: String): Beat =
        if (token.startsWith(REST_START) && token.endsWith(REST_END)) {
            // The inner trim accepts "( 8 )" as well as "(8)".
            RhythmFactory.rest(StandardDuration.byNotation(token.substring(1, token.length - 1).trim()))
        } else {
            RhythmFactory.note(StandardDuration.byNotation(token))
        }

    companion object {
        private const val SEPARATOR = ","
        private const val REST_START = "("
        private const val REST_END = ")"

        fun join(first: RhythmicFigure, second: RhythmicFigure): String =
            first.patternNotation + "$SEPARATOR " + second.patternNotation

        fun format(pattern: Pattern): String =
            pattern.sequence().joinToString("$SEPARATOR ") { beat ->
                val symbol = beat.duration().notationSymbol
                // The inverse of parseBeat: a rest with symbol 8 gives "(8)".
                if (beat.playable()) symbol else "$REST_START$symbol$REST_END"
            }
    }
}
