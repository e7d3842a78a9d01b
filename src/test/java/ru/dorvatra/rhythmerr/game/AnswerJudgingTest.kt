/*
 * Judges sets of tap times against a pattern of four quarter notes, checking which deviations fall
 * in the timing window and how each beat is classed. It also follows a skill tracker over two
 * figures through failures and passes until all are learned. A training queue built on that
 * tracker must not repeat a focused pattern more than six times in a row.
 */
package ru.dorvatra.rhythmerr.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.DeviatedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.MatchedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.MissedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.RedundantBeat
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.rhythm.PatternTimeline
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

/** The rules that judge a user's taps against a pattern, and that track the skill on a pattern set. */
class AnswerJudgingTest {
    // Quarters in 4/4, judged with the default window of 1/24 of a measure
    private val pattern = PatternTimeline(TimeSignature.DEFAULT, sortedSetOf(0f, 0.25f, 0.5f, 0.75f))
    /**
     * The window comes from the default accuracy level, about 0.042 of a measure.
     */
    private val matcher = PatternAnswerMatcher(AccuracyManager.accuracyThresholdDuration(AccuracyManager.getAccuracy(false)))

    /**
     * Taps go into a sorted set, so duplicates merge and the order of arguments does not matter.
     */
    private fun judge(vararg taps: Float) =
        matcher.match(pattern, PatternTimeline(TimeSignature.DEFAULT, taps.toSortedSet()))

    @Test
    fun tapsWithinTheWindowAreAcceptedAndOthersNot() {
        val onTime = judge(0f, 0.25f, 0.5f, 0.75f)
        assertTrue(onTime.review.isAnswerAccepted)
        assertTrue(onTime.features.all { it is MatchedBeat })

        // Early and late by less than the window
        assertTrue(judge(-0.03f, 0.28f, 0.47f, 0.78f).review.isAnswerAccepted)

        // Late and early beyond it
        val offBeat = judge(0f, 0.30f, 0.44f, 0.75f)
        assertFalse(offBeat.review.isAnswerAccepted)
        assertEquals(listOf(MatchedBeat::class, DeviatedBeat::class, DeviatedBeat::class, MatchedBeat::class),
            offBeat.features.map { it::class })
        assertEquals(0.05f, (offBeat.features[1].mistake as Mistake.BadTiming).diff, 1e-4f)
    }

    @Test
    fun missedAndExtraTapsAreMistakes() {
        val missed = judge(0f, 0.25f, 0.75f)
        assertEquals(MissedBeat(0.5f), missed.features[2])
        assertFalse(missed.review.isAnswerAccepted)

        val extra = judge(0f, 0.25f, 0.3f, 0.5f, 0.75f)
        assertEquals(RedundantBeat(0.3f), extra.features[2])
        assertFalse(extra.review.isAnswerAccepted)

        // With no taps every beat is missed.
        assertTrue(judge().features.all { it is MissedBeat })
    }

    @Test
    fun skillTrackerIsDoneWhenEveryPatternReachedTheTopLevel() {
        val first = RhythmicFigure.F1.pattern
        val second = RhythmicFigure.F2.pattern
        val tracker = PatternSkillLevelTracker().apply { setPatternSet(listOf(first, second)) }
        // 4 is two passes for each of the two figures, as the passes below bear out.
        assertEquals(4, tracker.remainingPassCount())

        // A failed pattern is trained first and needs more passes
        tracker.failed(first)
        assertEquals(first, tracker.chooseNextPattern())
        assertEquals(second, tracker.chooseNextPattern())
        assertTrue(tracker.isKeepFocusOnPattern(first))
        // After its failure, the first figure needs three passes; two passes leave it one short.
        repeat(2) { tracker.passed(second) }
        repeat(2) { tracker.passed(first) }
        assertFalse(tracker.areGotAllSkills())
        // The pattern just answered counts as passed when one pass is left
        assertTrue(tracker.areGotAllSkills(first))
        tracker.passed(first)
        assertTrue(tracker.areGotAllSkills())
        assertEquals(0, tracker.remainingPassCount())
    }

    @Test
    fun aPatternInFocusIsRepeatedAtMostSixTimesInARow() {
        val first = RhythmicFigure.F1.pattern
        val tracker = PatternSkillLevelTracker().apply { setPatternSet(listOf(first, RhythmicFigure.F2.pattern)) }
        tracker.failed(first)
        val queue = SkillTrainingPatternQueue(tracker)
        assertEquals(first, queue.currentPattern)
        val shown = List(7) { queue.moveToNextPattern(); queue.currentPattern }
        // Seven moves give the focused figure six times, then the other one.
        assertEquals(List(6) { first } + RhythmicFigure.F2.pattern, shown)
    }
}
