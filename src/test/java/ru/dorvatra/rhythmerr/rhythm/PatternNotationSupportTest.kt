/*
 * Checks the text notation of rhythm patterns: parsing into notes and rests, the time signature
 * derived from the total length, formatting back to the same text, joining figures, and rejecting
 * an unknown duration.
 */
package ru.dorvatra.rhythmerr.rhythm

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure

class PatternNotationSupportTest {

    @Test
    fun parsesAndFormatsEveryForm() {
        // From the assertion below: "(8.)" is a dotted eighth rest, "3x2" is TWO_TRIPLET_NOTES,
        // "(3)" is a triplet rest. Only the first six entries are compared.
        val notation = "(8.), 16, 8, 3x2, 3, (3), 2/3, 2/3, 2/3, 4"
        val pattern = RhythmFactory.parser().parsePattern(notation)

        assertEquals(
            listOf(
                Rest(StandardDuration.DOTTED_EIGHTH), RhythmFactory.note(StandardDuration.SIXTEENTH),
                RhythmFactory.note(StandardDuration.EIGHTH), RhythmFactory.note(StandardDuration.TWO_TRIPLET_NOTES),
                RhythmFactory.note(StandardDuration.TRIPLET_NOTE), Rest(StandardDuration.TRIPLET_NOTE)
            ),
            pattern.sequence().take(6)
        )
        assertEquals(TimeSignature.DEFAULT, pattern.timeSignature)
        // The text must match exactly, including the ", " separators.
        assertEquals(notation, pattern.toString())
        // The replace turns the text into "4,(4),4". Three quarter-length durations give a
        // signature of 3/4.
        assertEquals(TimeSignature.SIZE_3_4, RhythmFactory.parser().parsePattern("4,(4),[4]".replace("[4]", "4")).timeSignature)
    }

    @Test
    fun joinsFiguresIntoOneParsablePattern() {
        val joined = PatternNotationSupport.join(RhythmicFigure.F2, RhythmicFigure.F7)

        assertEquals("(8), 8, 8, 16, 16", joined)
        // The joined string has five entries, and parsing it again must give five elements.
        assertEquals(5, PatternNotationSupport().parse(joined).size)
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsAnUnknownDuration() {
        // "4." is not an accepted duration, so parsing has to throw.
        PatternNotationSupport().parse("4, 4., 8")
    }
}
