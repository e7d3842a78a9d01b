/*
 * Runs a sight-reading exercise level: a shuffled queue of rhythm patterns is shown one measure at
 * a time, and taps on the pad are recorded as answers and scored. After init fills the queue, run
 * starts a one-measure count-in. When the count-in's metronome stops, it launches
 * runExerciseCycle, which reschedules itself as the finish task of every measure session. Within
 * each measure, the next pattern is polled and recording starts at the bar, the upcoming pattern
 * is shown an eighth before the bar line, and the recorded answer is processed just before the
 * end. Statistics from the exercise context decide when the level ends with success, a too-hard
 * exit, a rollback or an expired free time.
 */
package ru.dorvatra.rhythmerr.game

import java.util.LinkedList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.FigurePatternBatchQueue
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.PatternSequence
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Progress
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

class SightReadingState(): InteractiveGameLevelState(UserInterfaceLayout.GAME_LEVEL_SR) {
    companion object {
        /**
         * Consecutive passes needed to finish with success; progress is also reported against this
         * figure.
         */
        val targetCorrectAnswerCount = 8
        /**
         * Threshold on declined answers, used by both isTooHard and isStuck; isTooHard also fires
         * at twice this value whatever the pass count.
         */
        val minErrorsForTooHardHeuristics = 8
    }

    /**
     * Transient fields are not serialized, so initTransientFields rebuilds them; they are usable
     * only after it has run.
     */
    @Transient private lateinit var answerProcessor: UserAnswerProcessor
    @Transient private lateinit var metronome: Metronome
    /**
     * Play order: polled at each bar, and a rejected pattern is reinserted one step later.
     */
    private val patternsQueue = LinkedList<Pattern>()
    /**
     * Distinct pattern pool; the linked set drops duplicates produced by overlapping batches and
     * keeps insertion order before shuffling.
     */
    private val allPatterns = linkedSetOf<Pattern>()

    /**
     * Evaluated at construction from the current game mode's figures and handed to the answer
     * processor.
     */
    private val isStrictAnswerCheck = AccuracyManager.isStrictCheckForFigures(game.mode().skill.figures)

    override fun initTransientFields() {
        super.initTransientFields()
        // The listener routes answer results into statistics and review updates.
        answerProcessor = UserAnswerProcessor(AnswerResultListener(), isStrictAnswerCheck)
        metronome = Metronome()
    }

    override suspend fun init() {
        super.init()
        val timeSignature = gameMode().timeSignature
        val figures = gameMode().skill.figures
        // The pool gets patterns mixing all figures, then patterns for each figure alone, so
        // single-figure drills are included too.
        allPatterns.addAll(FigurePatternBatchQueue(timeSignature, figures).getAllPatternsSet())
        allPatterns.addAll(figures.flatMap {
            FigurePatternBatchQueue(timeSignature, setOf(it)).getAllPatternsSet()
        })
        // The queue must be non-empty before run, since runCountIn peeks the first pattern.
        upfillQueue()
        eventTracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.STARTED)
    }

    private fun upfillQueue() {
        // Each refill appends the whole pool in a fresh random order, so every pattern recurs once
        // per round.
        val patterns = allPatterns.toMutableList()
        patterns.shuffle()
        patternsQueue.addAll(patterns)
    }

    override suspend fun run() {
        super.run()
        // Clears any review left over from before the count-in.
        clearReview()
        runCountIn()
    }

    private suspend fun runCountIn() {
        // Peeked, not polled: the cycle's first bar polls this same pattern to record it.
        val currentPattern = patternsQueue.peek()
        // During the count-in the pattern appears as next, then moves to current an eighth before
        // the first bar.
        showPattern(null, currentPattern)
        runSequencerSession { session ->
            val patternChangeAnimationDuration = getPatternChangeAnimationDuration(session)
            updatePatternAnimationDuration(session, patternChangeAnimationDuration)
            // Only when the count-in stops does the exercise cycle start and pause become
            // available.
            metronome.scheduleMeasures(session, 1, object: CountInMetronomeListener() {
                override suspend fun onStop() {
                    super.onStop()
                    runExerciseCycle()
                    registerPauseAction()
                }
            })
            // Show first pattern in one eight of a measure before we expect user to start tapping
            session.schedule(0, 1 - patternChangeAnimationDuration, RunnableSequencerTask.SyncWithSound {
                showPattern(currentPattern, null)
            })
            // Prerecording starts this fraction of a measure before the bar, unless recording is
            // already on.
            val prefetchAt = 1 - getNextAnswerPrefetchTime()
            session.schedule(0, prefetchAt, RunnableSequencerTask.SyncWithSound {
                if (!answerProcessor.isRecording) answerProcessor.prerecordNextAnswer(session)
            })
        }
    }

    private suspend fun registerPauseAction() = registerAction(Actions.pause) { game.withController { pause() } }

    suspend fun runExerciseCycle() {
        // One measure per session; its finish task calls this method again, so each measure
        // schedules the next.
        runSequencerSession { session ->
            session.schedule(0, 0f, RunnableSequencerTask(answerProcessor.isRecording) { recordNextPatternOrFinish(session) })
            metronome.scheduleMeasures(session, 1)
            val patternChangeAnimationDuration = getPatternChangeAnimationDuration(session)
            session.schedule(0, 1 - patternChangeAnimationDuration, RunnableSequencerTask.SyncWithSound {
                updatePatternAnimationDuration(session, patternChangeAnimationDuration)
                // Peeks the pattern that the next bar will poll and shows it as current one eighth
                // ahead.
                showPattern(patternsQueue.peek(), null)
            })

            session.schedule(0, 1 - getNextAnswerPrefetchTime(), RunnableSequencerTask.SyncWithSound {
                // The previous answer is scored here, before prerecording for the next pattern
                // begins at the same point.
                if (answerProcessor.isRecording) processRecordedPattern()
                answerProcessor.prerecordNextAnswer(session)
            })
            session.scheduleFinishTask(RunnableSequencerTask { runExerciseCycle() })
        }
    }

    /**
     * The default argument lets callers reuse an already computed eighth-of-measure value.
     */
    private fun updatePatternAnimationDuration(
        session: SequencerSession,
        patternChangeAnimationDuration: Float = getPatternChangeAnimationDuration(session)
    ) {
        // Converts the fraction of a measure to milliseconds at the session's tempo and publishes
        // it as the UI transition duration.
        subscriptionManager.exercise.patterns.transitionDurationMs += session.timeController
            .durationCalculator.partOfMeasureToMs(patternChangeAnimationDuration).toInt()
    }

    private suspend fun processRecordedPattern() {
        answerProcessor.processRecordedAnswer()
        // The rejected pattern goes in at index 1, after the pattern already shown as next; the
        // isNotEmpty guard keeps index 1 valid, since LinkedList.add(1, x) throws on an empty
        // list. With queue [B, C], a rejected A gives [B, A, C].
        if (answerProcessor.isCurrentAnswerRejected && patternsQueue.isNotEmpty()) {
            patternsQueue.add(1, answerProcessor.pattern!!)
        }
        updateProgress()
        clearReview()
    }

    private suspend fun recordNextPatternOrFinish(session: SequencerSession) {
        // Checks run in order (success, too hard with room to slow down, stuck, free time
        // expired), and the first match ends the level.
        if (howManyCorrectAnswerNeedToFinish() <= 0) {
            finishExercise(FinishExerciseState(moveToNextSkill = true))
            return
        }
        // isTooHard holds whenever isStuck does, so the stuck branch below is reached only when
        // the tempo is not above TempoManager.minTempo.
        if (isTooHard() && gameMode().tempoBpm > TempoManager.minTempo) {
            finishExercise(FinishExerciseState(moveToNextSkill = false))
            return
        }
        // Roll back to the last finished question-and-answer skill
        if (isStuck()) {
            finishExercise(FinishExerciseState(
                moveToNextSkill = false,
                cardsOnNegativeExit = listOf(
                    InfoSlide(R.string.rollback_1),
                    InfoSlide(R.string.rollback_2)
                ),
                onNegativeExitCallback = {
                    game.withController {
                        moveToLastDoneSkillOfType(ExerciseType.QUESTION_AND_ANSWER)
                    }
                }
            ))
            return
        }
        if (isFreeTimeExpired()) {
            finishExercise(FinishExerciseState(moveToNextSkill = false, allowRestart = false, allowContinue = false))
            return
        }
        // Refilling before polling leaves a pattern to peek for the next-pattern preview.
        if (patternsQueue.size < 2) {
            upfillQueue()
        }
        // Poll returns null only if the pool is empty; then nothing is recorded this bar.
        val pattern = patternsQueue.poll() ?: return
        answerProcessor.recordAnswerForPattern(pattern, 0, session)
        showPattern(answerProcessor.pattern, patternsQueue.peek())
        // Shows the review for the freshly started answer.
        showAnswerReview()
    }
    private fun mistakesCount(): Int {
        val stat = statistics()
        // Empty answers count as both missed and failed (onEmptyAnswer calls missed, then
        // onUserError), so subtracting misses leaves only declined answers.
        return stat.failCount - stat.missCount
    }
    private fun isStuck(): Boolean {
        val stat = statistics()

        if (stat.sequentalPassCount == 0) {
            val errorsCount = mistakesCount()
            // Example: 1 pass and 9 declined answers gives 9 > 8 and 9 > 6, so stuck; with 2
            // passes, 9 > 12 fails.
            if (errorsCount > minErrorsForTooHardHeuristics && errorsCount > stat.passCount * 6)
                return true
        }
        return false
    }

    private fun isTooHard(): Boolean {
        val stat = statistics()

        if (stat.sequentalPassCount == 0) {
            val errorsCount = mistakesCount()
            // Example: 3 passes and 9 declined answers is too hard; 17 declined answers is too
            // hard at any pass count.
            if (errorsCount > minErrorsForTooHardHeuristics && errorsCount > stat.passCount
                || errorsCount > minErrorsForTooHardHeuristics * 2)
                return true
        }
        return false
    }

    /**
     * Zero or below means the target of consecutive passes is reached.
     */
    private fun howManyCorrectAnswerNeedToFinish(): Int =
        targetCorrectAnswerCount - statistics().sequentalPassCount

    private fun updateProgress() {
        subscriptionManager.exercise.progress += Progress(statistics().sequentalPassCount, targetCorrectAnswerCount)
    }

    private fun getPatternChangeAnimationDuration(session: SequencerSession) =
        session.timeController.durationCalculator.partOfMeasure(StandardDuration.EIGHTH)

    /**
     * Half the last beat's duration as a part of a measure, but only when that beat is playable
     * and shorter than a triplet note; otherwise half a triplet note.
     */
    private fun getNextAnswerPrefetchTime(): Float {
        val lastBeat = answerProcessor.pattern?.sequence()?.last()
        val withMinimalDuration = StandardDuration.TRIPLET_NOTE
        val duration = if (lastBeat?.playable() == true && lastBeat.partOfWhole() < withMinimalDuration.partOfWhole()) {
            lastBeat.duration()
        } else {
            withMinimalDuration
        }
        return gameMode().timeSignature.partOfMeasure(duration) / 2
    }

    private inner class AnswerResultListener: UserAnswerProcessor.ResultListener {
        override suspend fun onAnswerAccepted() {
            // An accepted answer counts as a pass and clears the review.
            statistics().passed()
            clearReview()
        }

        override suspend fun onAnswerDeclined(review: UserAnswerReview) {
            onUserError()
        }

        override suspend fun onEmptyAnswer() {
            // An empty answer is recorded as missed and then, through onUserError, as failed.
            statistics().missed()
            onUserError()
        }
    }

    private suspend fun finishExercise(finishState: FinishExerciseState) {
        // Prompt is chosen as success, stop with remaining time, or stop without free time.
        subscriptionManager.basicUi.userPrompt.send(
            if (finishState.moveToNextSkill) { R.string.excellent }
            else if (freemium.haveFreeOrPaidSessionTime && !isFreeTimeExpired()) { R.string.stop_exercise }
            else { R.string.stop_exercise_without_free_time }
        )
        if (!finishState.moveToNextSkill) {
            // Every non-advancing exit is tracked under the too-hard event, including the rollback
            // and the expired-time exit.
            tracker().trackEvent(Category.ACTIVATION, CoreEventNames.TOO_HARD_HEURISTICS,
                PropertyMapBuilder.exercisePattern(subscriptionManager)
            )

        }
        game.withSequencer { stopAndReset() }
        showPattern(null, null)
        // The state switch runs 2000 ms later on the core scope, without suspending this call.
        game.scopes.core.launch {
            delay(2000)
            game().compareAndSetState(finishState, this@SightReadingState)
        }
    }

    private fun showPattern(currentPattern: Pattern?, nextPattern: Pattern?) {
        subscriptionManager.exercise.patterns.currentAndNextPattern += PatternSequence(currentPattern, nextPattern)
    }

    override suspend fun padTap(eventTime: Long): Boolean {
        // The review is redrawn only when the tap changed the answer, and that flag goes back to
        // the caller.
        val valueChanged = answerProcessor.userTap(eventTime)
        if (valueChanged) { showAnswerReview() }
        return valueChanged
    }

    private fun showAnswerReview() {
        val review = answerProcessor.buildPartialAnswerReview()
        subscriptionManager.exercise.patterns.userAnswer += review
    }

    /**
     * Statistics are read from the game's exercise context on each call.
     */
    private fun statistics() = game().exerciseContext().exerciseStatistics

    private fun onUserError() {
        statistics().failed()
        clearReview()
    }

    private fun clearReview() {
        // Null clears the displayed answer review.
        subscriptionManager.exercise.patterns.userAnswer += null
    }
}
