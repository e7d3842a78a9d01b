/*
 * Grades a played answer against a rhythm pattern, beat by beat. Each pattern beat owns the answer
 * beats lying between the midpoints to its neighbours. The closest owned beat becomes a match or a
 * deviation, any others are redundant, and an empty window is a miss. A match must pass an
 * absolute offset check and a relative check against the previous match. The resulting features
 * are wrapped in a MatchingResult that also derives a per-beat review.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.DeviatedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.MatchedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.MissedBeat
import ru.dorvatra.rhythmerr.game.PatternAnswerMatcher.Feature.RedundantBeat
import ru.dorvatra.rhythmerr.rhythm.CustomDuration
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.PatternTimeline
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import ru.dorvatra.rhythmerr.tools.distance

/**
 * The two durations cap how far an answer beat may sit from its target and how far its spacing
 * from the previous match may differ from the pattern's spacing.
 */
class PatternAnswerMatcher(
    val absoluteOffsetThresholdDuration: Duration,
    val relativeOffsetThresholdDuration: Duration = absoluteOffsetThresholdDuration
) {

    /**
     * For matched, deviated and redundant beats time is the answer beat; for a missed beat it is
     * the pattern beat. Status and mistake are fixed per subclass.
     */
    sealed class Feature(
        open val time: Float,
        val reviewStatus: UserAnswerReview.Status,
        val mistake: Mistake? = null
    ) : Serializable {
        data class MatchedBeat(override val time: Float, val target: Float) : Feature(
            time = time,
            reviewStatus = UserAnswerReview.Status.OK
        )
        data class MissedBeat(override val time: Float) : Feature(
            time = time,
            reviewStatus = UserAnswerReview.Status.MISSED,
            mistake = Mistake.MissedBeat(time)
        )
        /**
         * The timing offset is signed: an answer at 0.30 for a target at 0.25 gives +0.05 (late),
         * while an early answer gives a negative value.
         */
        data class DeviatedBeat(override val time: Float, val target: Float) : Feature(
            time = time,
            reviewStatus = UserAnswerReview.Status.WRONG,
            mistake = Mistake.BadTiming(target, time - target)
        )
        data class RedundantBeat(override val time: Float) : Feature(
            time = time,
            reviewStatus = UserAnswerReview.Status.WRONG,
            mistake = Mistake.UnexpectedBeat(time)
        )
    }

    data class MatchingResult(
        val measureCount: Int,
        val features: List<Feature>
    ) {

        /**
         * Built once when the result is created, with one item per feature in the same order.
         */
        val review = UserAnswerReview(
            measureCount = measureCount,
            items = features.map { UserAnswerReview.Item(it.time, it.reviewStatus) }
        )
    }
    /**
     * Pattern intervals of a quarter or longer fail the strict check below. Those beats are judged
     * only by absolute distance.
     */
    private val maxIntervalDurationToCheckRelativeAccuracy = CustomDuration(
        StandardDuration.QUARTER.partOfWhole() * 0.99f
    )

    fun match(
        patternTimeline: PatternTimeline,
        answerTimeline: PatternTimeline
    ): MatchingResult {
        val patternBeats = patternTimeline.items
        val answerBeats = answerTimeline.items
        // Thresholds go through the pattern's time signature so they can be compared directly with
        // distances between timeline positions.
        val absoluteAccuracyThreshold =
            patternTimeline.timeSignature.partOfMeasure(absoluteOffsetThresholdDuration)
        val relativeAccuracyThreshold =
            patternTimeline.timeSignature.partOfMeasure(relativeOffsetThresholdDuration)
        val maxIntervalToCheckRelativeAccuracy = patternTimeline.timeSignature.partOfMeasure(
            maxIntervalDurationToCheckRelativeAccuracy
        )
        // With no pattern beats every answer is redundant; with no answer beats every pattern beat
        // is missed.
        val result: MutableList<Feature> = when {
            patternBeats.isEmpty() ->
                answerBeats.mapTo(ArrayList()) { RedundantBeat(it) }

            answerBeats.isEmpty() ->
                patternBeats.mapTo(ArrayList()) { MissedBeat(it) }

            else -> {
                // The trailing infinity gives the last pattern beat a window that stays open to
                // the right, since its midpoint with infinity is infinite.
                val features = ArrayList<Feature>()
                (patternBeats.toList() + Float.POSITIVE_INFINITY)
                    .iterator()
                    .let { iterator ->
                        if (!iterator.hasNext()) return@let emptyList()
                        // Starting at negative infinity lets the first pattern beat claim every
                        // earlier answer beat.
                        var previousMarker = Float.NEGATIVE_INFINITY
                        // Set only on a full match, so deviated beats never become the reference
                        // for the relative check.
                        var previousMatchedBeat: MatchedBeat? = null
                        var currentPatternBeat = iterator.next()
                        buildList<Unit> {
                            while (iterator.hasNext()) {
                                val nextPatternBeat = iterator.next()
                                // Answer beats between the midpoints around the current pattern beat belong to it
                                val marker = 0.5f * (currentPatternBeat + nextPatternBeat)
                                // subSet keeps the lower bound and drops the upper, so for beats
                                // 0.25 and 0.5 the answers in [previous, 0.375) go to 0.25.
                                // Sorting by distance puts the closest first; ties keep ascending
                                // set order.
                                val matchingBeats = answerBeats
                                    .subSet(previousMarker, marker)
                                    .sortedBy { currentPatternBeat.distance(it) }
                                if (matchingBeats.isEmpty()) {
                                    features.add(MissedBeat(currentPatternBeat))
                                } else {
                                    features += matchingBeats.mapIndexed { i, answerBeat ->
                                        val absoluteDistance =
                                            answerBeat.distance(currentPatternBeat)
                                        // Example: previous match at 0.27 for target 0.25, current
                                        // target 0.375, answer 0.40. The answer interval 0.13
                                        // differs from 0.125 by 0.005, so steady lateness still
                                        // passes. Without a recent match, absolute distance is
                                        // used.
                                        val comparisonDistance = previousMatchedBeat
                                            ?.let { previousMatchedBeat ->
                                                (currentPatternBeat - previousMatchedBeat.target)
                                                    .takeIf { it < maxIntervalToCheckRelativeAccuracy }
                                                    ?.let { currentPatternInterval ->
                                                        (answerBeat - previousMatchedBeat.time).distance(
                                                            currentPatternInterval
                                                        )
                                                    }
                                            }
                                            ?: absoluteDistance
                                        // Only the closest beat (i == 0) is graded; every other
                                        // beat in the window is redundant.
                                        when {
                                            i == 0 && absoluteDistance < absoluteAccuracyThreshold
                                                    && comparisonDistance < relativeAccuracyThreshold -> {
                                                MatchedBeat(
                                                    time = answerBeat,
                                                    target = currentPatternBeat
                                                ).also {
                                                    previousMatchedBeat = it
                                                }
                                            }

                                            i == 0 -> {
                                                DeviatedBeat(
                                                    time = answerBeat,
                                                    target = currentPatternBeat
                                                )
                                            }

                                            else -> RedundantBeat(time = answerBeat)
                                        }
                                    }
                                }
                                add(Unit)
                                // The next window starts exactly where this one ended, so each
                                // answer beat falls into one window.
                                previousMarker = marker
                                currentPatternBeat = nextPatternBeat
                            }
                        }
                    }
                features
            }
        }
        return MatchingResult(patternTimeline.measureCount, result)
    }
}
