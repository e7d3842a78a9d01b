package ru.dorvatra.rhythmerr.game

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternTimeline
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

class UserAnswerProcessor(
    private val listener: ResultListener,
    private val strictMode: Boolean = false
) : KoinComponent {

    /**
     * Read once at construction; later settings changes do not affect this processor.
     */
    private val trackAnswers: Boolean = get<Settings>().trackAnswers


    private val subscriptionManager: SubscriptionManager get() = get()
    private val tracker: EventTracker get() = get()
    private val game: RhythmGame get() = get()

    private val accuracyCoeff: Float
        get() = game.mode().accuracyLevel.accuracyCoeff


    private var state: State = State.STOPPED
    private lateinit var answerRecorder: UserAnswerRecorder
    private var patternAnswerMatcher: PatternAnswerMatcher = createPatternMatcher()
    /**
     * Placeholder until a pattern is given; partial reviews before recordAnswerForPattern match
     * against an empty timeline.
     */
    private var timeline = PatternTimeline.empty(game.mode().timeSignature)

    var pattern: Pattern? = null
        private set

    private lateinit var session: SequencerSession

    val isRecording: Boolean
        get() = state.isRecording

    var isCurrentAnswerRejected = false
        private set

    // Taps received while prerecording, replayed once recording starts
    private val preRecQueue = mutableListOf<Long>()

    var unexpectedTapDetected = false
        private set


    suspend fun recordAnswerForPattern(pattern: Pattern, startingMeasure: Int = 0, session: SequencerSession) {
        joinSession(session, startingMeasure)
        this.pattern = pattern
        timeline = pattern.buildTimeline()
        state = State.RECORDING
        isCurrentAnswerRejected = false

        // Queued taps are replayed only after state is RECORDING, so they go to the new recorder
        // instead of back into the queue.
        preRecQueue.forEach {
            userTap(it)
        }
        preRecQueue.clear()
    }

    fun prerecordNextAnswer(session: SequencerSession, startingMeasure: Int = 0) {
        state = State.PRERECORDING
        // Clears taps left from an earlier prerecording so only taps for the next answer are
        // replayed.
        preRecQueue.clear()
        joinSession(session, startingMeasure)
    }

    /**
     * A fresh recorder and matcher per session, so no beats from a previous answer leak in and the
     * matcher picks up the current accuracy level.
     */
    private fun joinSession(session: SequencerSession, startingMeasure: Int) {
        this.session = session
        answerRecorder = UserAnswerRecorder(session, startingMeasure)
        patternAnswerMatcher = createPatternMatcher()
    }


    suspend fun userTap(eventTime: Long): Boolean {

        return when (state) {
            State.RECORDING -> {
                answerRecorder.recordBeat(eventTime)
                true
            }
            State.PRERECORDING -> {
                preRecQueue.add(eventTime)
                true
            }
            State.STOPPED -> {
                // WrongPhase is added at most once per answer, however many taps land while
                // stopped; the tracking event still fires for each tap.
                if (!unexpectedTapDetected) {
                    unexpectedTapDetected = true
                    subscriptionManager.exercise.mistakes += Mistake.WrongPhase
                }
                game.tracker.trackEvent(
                    Category.TRAINING,
                    "Tapped pad during timeline sample playing",
                    PropertyMapBuilder.exercisePattern(subscriptionManager)
                )
                false
            }
        }
    }

    suspend fun checkPartialAnswer() {
        // Once rejected, the listener has already been told; skipping prevents repeated decline or
        // empty callbacks.
        if (!isCurrentAnswerRejected) {
            val currentMusicTime: Float = session.currentMusicTime
            // Converts current music time into the answer's own frame, matching the recorder,
            // which subtracts startingMeasure from each tap.
            val maxUserTime = currentMusicTime - answerRecorder.startingMeasure
            val partialAnswerReview = buildPartialAnswerReview(currentMusicTime)
            // Counts of wrong taps, notes missed beyond the accuracy window, and correct taps
            val analysis = partialAnswerReview.items.fold(Triple(0, 0, 0)) { (wrong, missed, ok), item ->
                when (item.status) {
                    UserAnswerReview.Status.OK -> Triple(wrong, missed, ok + 1)
                    UserAnswerReview.Status.MISSED ->
                        Triple(wrong, missed + if (item.time < maxUserTime - AccuracyManager.getAccuracy(false, accuracyCoeff)) 1 else 0, ok)
                    UserAnswerReview.Status.WRONG -> Triple(wrong + 1, missed, ok)
                }
            }
            when {
                // A wrong tap rejects at once; a late-missed note rejects as a declined answer
                // only when some tap was correct, otherwise it counts as empty.
                analysis.first > 0 || (analysis.second > 0 && analysis.third > 0) -> {
                    listener.onAnswerDeclined(partialAnswerReview)
                    isCurrentAnswerRejected = true
                }
                analysis.second > 0 -> {
                    listener.onEmptyAnswer()
                    isCurrentAnswerRejected = true
                }
            }
        }
    }

    suspend fun processRecordedAnswer() {
        state = State.STOPPED

        val answerTimeline = answerRecorder.buildUserAnswerTimeline()
        val matchingResult = processAnswer(answerTimeline)

        // Mistakes are sent only when the user tapped something; an empty answer adds no matching
        // mistakes.
        if (answerTimeline.items.isNotEmpty()) {
            val mistakes = subscriptionManager.exercise.mistakes
            matchingResult.features
                .mapNotNull { it.mistake }
                .forEach { mistakes.send(it) }
        }

        // A partial check may already have rejected and notified; here only the final verdict is
        // added if none was given.
        if (!isCurrentAnswerRejected) {

            when {
                answerTimeline.items.isEmpty() -> {
                    isCurrentAnswerRejected = true
                    listener.onEmptyAnswer()
                }
                matchingResult.review.isAnswerAccepted -> listener.onAnswerAccepted()
                else -> {
                    isCurrentAnswerRejected = true
                    listener.onAnswerDeclined(matchingResult.review)
                }
            }
        }

        if (trackAnswers) tracker.trackEvent(
            Category.TRAINING,
            "Answer ${if (isCurrentAnswerRejected) "rejected" else "accepted"}",
            EventProperties.properties(
                "pattern" to pattern.toString(),
                "pattern timeline" to timeline.toString(),
                "answer" to answerTimeline.toString()
            )
        )

        // Reset so the next stopped phase can record WrongPhase again, once.
        unexpectedTapDetected = false
    }

    private fun processAnswer(answerTimeline: PatternTimeline = answerRecorder.buildUserAnswerTimeline())
            : PatternAnswerMatcher.MatchingResult {

        return patternAnswerMatcher.match(timeline, answerTimeline)
    }

    fun buildPartialAnswerReview(truncateMusicTime: Float = session.currentMusicTime)
            : UserAnswerReview {
        val matchingResult = processAnswer()
        return matchingResult.review.truncate(truncateMusicTime - answerRecorder.startingMeasure)
    }

    private fun createPatternMatcher() : PatternAnswerMatcher {

        // First threshold always uses the loose accuracy; the second uses strict accuracy only
        // when strictMode is set.
        return PatternAnswerMatcher(
            AccuracyManager.accuracyThresholdDuration(AccuracyManager.getAccuracy(false, accuracyCoeff)),
            AccuracyManager.accuracyThresholdDuration(AccuracyManager.getAccuracy(strictMode, accuracyCoeff))
        )
    }

    private enum class State(val isRecording: Boolean) {
        STOPPED(false), PRERECORDING(true), RECORDING(true);
    }

    interface ResultListener : Serializable {
        suspend fun onAnswerAccepted()
        suspend fun onAnswerDeclined(review: UserAnswerReview)
        suspend fun onEmptyAnswer()
    }
}
