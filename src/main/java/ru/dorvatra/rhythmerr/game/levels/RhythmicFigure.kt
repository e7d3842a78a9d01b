/*
 * Lists the rhythmic figures the game teaches, each given as pattern notation plus a display
 * string resource. Each entry parses its notation into a Pattern and derives a Duration from that
 * pattern's sequence when the enum is initialised. Skills and template generation use these
 * figures by identity and by raw notation.
 */
package ru.dorvatra.rhythmerr.game.levels

import androidx.annotation.StringRes
import java.io.Serializable
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.rhythm.CustomDuration
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternNotationSupport

/**
 * Entries given without a name resource (F10, F14 to F17) fall back to R.string.empty.
 */
enum class RhythmicFigure(
        val patternNotation: String,
        @StringRes val nameResId: Int = R.string.empty
) : Serializable {

    F1("8, 8", R.string.figure_two_eights),
    F2("(8), 8", R.string.figure_eight_sincope),
    F4("(8), 8, 8, 8", R.string.figure_three_eight_sincope),
    F5("8, 8, (8), 8", R.string.figure_combination),
    F6("16, 16, 16, 16", R.string.figure_four_sixteenth),
    F7("8, 16, 16", R.string.figure_sixteenth_after_eight),
    F8("16, 16, 8", R.string.figure_eight_after_sixteenth),
    TRIPLET("3, 3, 3", R.string.figure_triplet),
    TRIPLET_23("(3), 3, 3", R.string.figure_triplet_23),
    TRIPLET_13("3x2, 3", R.string.figure_triplet_13),
    TRIPLET_12("3, 3, (3)", R.string.figure_triplet_12),
    TRIPLET_2("(3), 3x2", R.string.figure_triplet_2),
    TRIPLET_3("(3x2), 3", R.string.figure_triplet_3),
    F9("8., 16", R.string.figure_sixteenth_after_dotted_eight),
    F10("16, 8, 16"),
    HALF_TRIPLET_INTRO("3x2, 3, (3), 3x2", R.string.figure_build_half_triplet),
    HALF_TRIPLET("2/3, 2/3, 2/3", R.string.figure_half_triplet),
    F11("16, 8.", R.string.figure_dotted_eight_after_sixteenth),
    F12("(16), 16, 16, 16", R.string.figure_sixteenth_syncopation),
    F13("(8), 16, 16", R.string.figure_sixteenth_after_8th_pause),
    F14("(16), 8, 16"),
    F15("(16), 16, 8"),
    F16("(16), 8."),
    F17("(8.), 16");

    /**
     * Parsed once for each entry during enum initialisation. Any notation that fails to parse
     * therefore fails as soon as the enum is first used.
     */
    val pattern: Pattern = PatternNotationSupport().parsePattern(patternNotation)
    val duration: Duration = CustomDuration(pattern.sequence())
    /**
     * Strips the regex matches from the entry name and replaces some of them with letters. "F4"
     * becomes "4". In "TRIPLET_23", "TRIPLET_" becomes "T", giving "T23". In "HALF_TRIPLET_INTRO",
     * "Q", "T" and "I" are joined to give "QTI". A lone "_" is removed.
     */
    fun shortName(): String {
        return SHORT_NAME_SKIP_REGEXP.replace(name) {
            when (it.value) {
                "INTRO" -> "I"
                "TRIPLET", "TRIPLET_" -> "T"
                "HALF_" -> "Q"
                else -> ""
            }
        }
    }

    companion object {
        /**
         * The alternation tries "TRIPLET_" before the bare "_", so the underscore after TRIPLET is
         * absorbed into the "T" replacement.
         */
        private val SHORT_NAME_SKIP_REGEXP = Regex("F|HALF_|TRIPLET[_]?|INTRO|_")
    }
}
