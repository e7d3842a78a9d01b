/*
 * Runs the rhythm question-and-answer exercise: after each recorded answer it updates per-pattern
 * skill tracking and shared statistics, then decides whether to keep playing, move to another
 * pattern template or figure, or finish. init builds a FigurePatternBatchQueue from the game mode
 * and loads its current batch into the PatternSkillLevelTracker. The answer listener records
 * passes, failures and misses, and TaskHolder.nextPattern branches on exerciseState. Statistics
 * live in the game's exercise context and are reset whenever a new batch is enqueued. Finishing
 * stops the sequencer and, two seconds later, hands off to FinishExerciseState through
 * compareAndSetState against this state.
 */
package ru.dorvatra.rhythmerr.game

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.get

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.game.levels.FigurePatternBatchQueue
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.game.levels.SubSkillResolution
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Progress
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.RhythmicFiguresSet
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

class QuestionAndAnswerExerciseState : QuestionAndAnswerCycleState() {
    companion object {
        /**
         * Figure switching is refused once answerCount reaches this value minus 4, which is 12.
         */
        val EXERCISE_MEASURE_COUNT = 16
        /**
         * Upper bound on the measure count that isTooHard waits for.
         */
        val EXERCISE_MEASURE_MAX_COUNT = 24

        val ACCEPT_TAP_WINDOW_DURATION = StandardDuration.SIXTEENTH
    }

    /**
     * Counts accepted and declined answers but not empty ones; it is reset to 0 when the exercise
     * switches to a new figure.
     */
    private var answerCount = 0
    lateinit var patternBatchQueue: FigurePatternBatchQueue

    private val skillLevelTracker = PatternSkillLevelTracker()

    override val queueManager = SkillTrainingPatternQueue(skillLevelTracker)
    /**
     * tempoManager is a getter without a backing field, so it can be read here before its
     * declaration.
     */
    private var initialTempo: Int = tempoManager.currentUserTempo

    private val roadmap: Roadmap
        get() = get()

    private val tempoManager: TempoManager
        get() = get()

    enum class ExerciseState {
        NORMAL,
        TOO_EASY,
        SKILL_DONE,
        TIMEOUT,
        ERROR,
    }

    /**
     * True when the skill of the current game mode has index 0.
     */
    private fun isOnboarding(): Boolean = with(Roadmap) { gameMode().skill.index() } == 0
    /**
     * The order of checks matters: a timeout or too-hard result wins over a rejected answer, and
     * SKILL_DONE wins over TOO_EASY.
     */
    val exerciseState: ExerciseState
        get() = when {
            isFreeTimeExpired() -> ExerciseState.TIMEOUT
            // Too hard maps to TIMEOUT, so both cases finish the exercise without moving to the
            // next skill.
            isTooHard() -> ExerciseState.TIMEOUT
            answerProcessor.isCurrentAnswerRejected -> ExerciseState.ERROR
            skillLevelTracker.areGotAllSkills(answerProcessor.pattern) -> ExerciseState.SKILL_DONE
            isTooEasy() -> ExerciseState.TOO_EASY
            else -> ExerciseState.NORMAL
        }


    override val isShowPhaseUserPrompt: Boolean
        get() = roadmap.isOnInitialSkill()

    /**
     * Uses integer division. Example: answerCount 16 and nothing remaining gives a total of 16;
     * with 5 fails, 12 passes (12/4 = 3) and 4 failures in a row, the result is true.
     */
    private fun isTooHard(): Boolean = answerCount >= totalMeasureCount() &&
            statistics().failCount > statistics().passCount / 4 &&
            statistics().sequentalFailCount > 3

    /**
     * Example: answerCount 10 with 20 passes remaining gives min(24, 30) = 24.
     */
    private fun totalMeasureCount() = minOf(EXERCISE_MEASURE_MAX_COUNT, answerCount + skillLevelTracker.remainingPassCount())

    /**
     * && binds tighter than ||. Example: a set of 5 patterns, 6 passes and 1 fail gives 6 >= 5 + 1
     * and 1 <= 1, so the result is true.
     */
    private fun isTooEasy() = with(statistics()) {
        val min = min(8, skillLevelTracker.getPatternSet().size)
        sequentalPassCount > 7 || passCount >= min + failCount && failCount <= 1
    }

    protected inner class AnswerResultListener : UserAnswerProcessor.ResultListener {
        // Reports the outcome for the first three patterns of the onboarding skill only
        private fun trackOnboardingPattern(
            pattern: Pattern?,
            action: String,
        ) {
            if (isOnboarding() && pattern != null) {
                val index = skillLevelTracker.getPatternSet().indexOf(pattern)
                // The event name uses a one-based position.
                if (index < 3) {
                    eventTracker.trackEvent(
                        Category.ACTIVATION,
                        "$action onboarding pattern ${index + 1}",
                        EventProperties.properties(
                            "Tapped in Question Phase" to answerProcessor.unexpectedTapDetected
                        )
                    )
                }
            }
        }

        /**
         * Updates the tracker before answerCount and progress, so updateProgress sees the new
         * pass.
         */
        override suspend fun onAnswerAccepted() {
            val pattern = answerProcessor.pattern!!
            skillLevelTracker.passed(pattern)
            trackOnboardingPattern(pattern, "Passed")
            game.withController { passed() }
            answerCount++
            updateProgress()
            subscriptionManager.exercise.answerResult += AnswerResult.PASSED

            clearReview()
        }

        /**
         * Tracks the failure, asks the queue to retry, then shows the review only if the failed
         * pattern is still the one on screen; otherwise it sends null.
         */
        override suspend fun onAnswerDeclined(review: UserAnswerReview) {
            val pattern = answerProcessor.pattern
            trackOnboardingPattern(pattern, "Failed")
            skillLevelTracker.failed(answerProcessor.pattern!!)
            game.withController { failed() }
            answerCount++
            queueManager.shouldRetryPattern()
            subscriptionManager.exercise.answerResult += AnswerResult.WRONG_ANSWER
            val patternIsOnScreen = (pattern == queueManager.currentPattern)
            patternChannels.userAnswer += if (patternIsOnScreen) review else null
            updateProgress()
        }

        /**
         * A missed answer leaves answerCount and progress unchanged and asks the queue to repeat
         * the pattern.
         */
        override suspend fun onEmptyAnswer() {
            trackOnboardingPattern(answerProcessor.pattern, "Missed")
            game.withController { missed() }
            queueManager.shouldRepeatPattern()
        }
    }

    override fun answerResultListener(): AnswerResultListener {
        return AnswerResultListener()
    }

    override fun currentProgress(): Progress {
        // Example: 5 passes with 3 still required yields 5 of 8.
        return Progress(statistics().passCount, statistics().passCount + skillLevelTracker.remainingPassCount())
    }

    private inner class TaskHolder : QuestionAndAnswerCycleState.TaskHolder() {
        /**
         * Statistics are updated right after processing, so nextPattern's state checks see this
         * answer.
         */
        override val finishAnswerRecording = RunnableSequencerTask.SyncWithSound {
            answerProcessor.processRecordedAnswer()
            updateStatistics()
        }
        override val nextPattern: RunnableSequencerTask = RunnableSequencerTask {
            // The partial answer is checked before exerciseState is read.
            answerProcessor.checkPartialAnswer()
            when (exerciseState) {
                ExerciseState.SKILL_DONE -> {
                    // More templates for the same figures: load the next batch and keep playing;
                    // otherwise report DONE and try the next figure.
                    if (patternBatchQueue.hasMoreTemplates()) {
                        patternBatchQueue.moveToNextTemplate()
                        enqueueNextPatterns()
                        playAndListenPattern()
                    } else {
                        subscriptionManager.exercise.result += SubSkillResolution.DONE
                        tracker().trackEvent(
                            Category.ACTIVATION,
                            CoreEventNames.LEVEL.COMPLETED,
                            PropertyMapBuilder.exercisePattern(
                                subscriptionManager,
                            ),
                        )
                        switchToNextFigureAndPlayOrFinish()
                    }
                }
                // Reports the heuristic event, then resolves as EASY_DONE and moves on the same
                // way as a finished skill.
                ExerciseState.TOO_EASY -> {
                    tracker().trackEvent(
                        Category.ACTIVATION,
                        CoreEventNames.TOO_EASY_HEURISTICS,
                        PropertyMapBuilder.exercisePattern(
                            subscriptionManager,
                        ),
                    )
                    subscriptionManager.exercise.result += SubSkillResolution.EASY_DONE
                    tracker().trackEvent(
                        Category.ACTIVATION,
                        CoreEventNames.LEVEL.COMPLETED,
                        PropertyMapBuilder.exercisePattern(
                            subscriptionManager,
                        ),
                    )
                    switchToNextFigureAndPlayOrFinish()
                }
                ExerciseState.TIMEOUT -> {
                    // The tempo is reduced when fails exceed a quarter of passes.
                    finishExercise(moveToNextSkill = false, reduceTempo = shouldReduceTempo())
                }
                ExerciseState.NORMAL,
                ExerciseState.ERROR
                -> playAndListenPattern()
            }
        }
    }

    override fun createTaskHolder(): QuestionAndAnswerCycleState.TaskHolder {
        return TaskHolder()
    }

    private fun statistics(): Statistics = game().exerciseContext().exerciseStatistics

    override suspend fun init() {
        super.init()
        // The batch queue must exist before enqueueNextPatterns reads its current batch.
        patternBatchQueue = FigurePatternBatchQueue(gameMode())
        statistics().reset()
        enqueueNextPatterns()
        eventTracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.STARTED)
    }

    override suspend fun run() {
        super.run()
        // The pause action forwards to the game controller.
        registerAction(Actions.pause) {
            game.withController { pause() }
        }
    }

    internal fun enqueueNextPatterns() {
        // Throws if the batch queue has no current batch.
        enqueuePatterns(patternBatchQueue.getCurrentBatch()!!)
    }

    private fun enqueuePatterns(patternsQueue: Iterable<Pattern>) {
        // The reset makes every threshold measure only the newly loaded set.
        statistics().reset()
        skillLevelTracker.setPatternSet(patternsQueue)
    }

    protected fun shouldReduceTempo() = statistics().run {
        // Integer division. Example: 7 passes and 2 fails gives 2 > 1, so the result is true.
        failCount > passCount / 4
    }

    internal suspend fun switchToNextFigureAndPlayOrFinish() {
        // On success the new figure's batch is played and a new level start is tracked; otherwise
        // the exercise finishes as completed.
        if (switchToNextCurrentFigure()) {
            enqueueNextPatterns()
            playAndListenPattern()
            eventTracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.STARTED)
        } else {
            finishExercise(moveToNextSkill = true)
        }
    }

    // Continues in the same exercise only when the next skill is a figure of the same kind and time signature
    private suspend fun switchToNextCurrentFigure(): Boolean {
        val nextSkill = roadmap.nextSkill
        val currentSkill = roadmap.currentSkill
        // Requires a next skill of the same type and time signature, and fewer than 12 answers so
        // far in this exercise.
        if (nextSkill == null || nextSkill.type != currentSkill.type
            || nextSkill.timeSignature != currentSkill.timeSignature
            || answerCount >= EXERCISE_MEASURE_COUNT - 4
            ) {
            return false
        }
        if (nextSkill !is Skill.RepeatPattern) {
            return false
        }
        // Moves the controller to the next skill before the batch queue takes the new figures.
        game.withController { moveToNextSkill() }
        val newFigures = nextSkill.figures
        patternBatchQueue.updateFigures(newFigures)
        subscriptionManager.exercise.figures.send(RhythmicFiguresSet(
            newFigures
        ))
        subscriptionManager.basicUi.userPrompt send R.string.moving_to_next_figure

        // Starts the count afresh for the new figure.
        answerCount = 0
        // Runs in the core scope so the caller is not held up; the prompt is shown for two
        // seconds, then cleared.
        game.scopes.core.launch {
            subscriptionManager.basicUi.userPrompt send R.string.moving_to_next_figure
            delay(2000)
            subscriptionManager.basicUi.userPrompt send R.string.empty
        }
        return true
    }

    /**
     * reduceTempo defaults to the opposite of moveToNextSkill, so an unsuccessful finish reduces
     * the tempo unless told otherwise.
     */
    private suspend fun finishExercise(
        moveToNextSkill: Boolean,
        reduceTempo: Boolean = !moveToNextSkill,
        nextState: GameState? = null,
        changeTempo: Boolean = true,
    ) {
        if (moveToNextSkill) {
            subscriptionManager.basicUi.userPrompt send R.string.excellent
            // Marking every pattern done drops the remaining count to zero, so the progress shows
            // the set as full.
            skillLevelTracker.markAllDone()
            updateProgress()
        } else {
            tracker().trackEvent(
                Category.ACTIVATION,
                CoreEventNames.TOO_HARD_HEURISTICS,
                PropertyMapBuilder.exercisePattern(subscriptionManager)
            )
            subscriptionManager.basicUi.userPrompt send
                    // The wording depends on whether free or paid session time is still available.
                    if (freemium.haveFreeOrPaidSessionTime && !isFreeTimeExpired()) R.string.stop_exercise else R.string.stop_exercise_without_free_time
        }
        // Clears the displayed pattern and the answer review before the sequencer is stopped.
        patternChannels.currentPattern += null
        patternChannels.userAnswer += null
        game.withSequencer {
            stopAndReset()
        }
        // The state change waits two seconds and goes through compareAndSetState with this state
        // as the expected one.
        game.scopes.core.launch {
            delay(2000)
            game().compareAndSetState(
                FinishExerciseState(moveToNextSkill, reduceTempo, nextState= nextState, changeTempo = changeTempo),
                this@QuestionAndAnswerExerciseState,
            )
        }
    }
}
