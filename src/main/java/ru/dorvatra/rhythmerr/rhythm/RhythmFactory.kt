/*
 * Builds rhythm values: notes on one shared drum key, rests, patterns from varargs or iterables,
 * and a notation parser.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable

object RhythmFactory: Serializable {

    /**
     * Every note made here shares this single key.
     */
    private val DEFAULT_BEAT_KEY = Key("drum");

    fun note(duration: Duration): Note {
        return Note(DEFAULT_BEAT_KEY, duration);
    }

    fun noteWithNoDuration(): Note {
        return Note(DEFAULT_BEAT_KEY, CustomDuration.MOMENT);
    }

    fun rest(duration: StandardDuration): Rest {
        return Rest(duration)
    }

    fun pattern(vararg beatSequence: Beat): Pattern {
        // toList copies the array, so later changes to it do not reach the pattern.
        return Pattern(beatSequence.toList());
    }

    fun pattern(beatSequence: Iterable<Beat>): Pattern {
        return Pattern(beatSequence.toList());
    }

    fun parser(): PatternNotationSupport {
        return PatternNotationSupport()
    }
}
