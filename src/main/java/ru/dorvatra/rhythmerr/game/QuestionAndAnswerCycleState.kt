/*
 * Runs the listen-then-repeat cycle of a rhythm exercise. The cursor frame sits on the pattern row
 * for the first measure and on the answer row for the second. playAndListenPattern advances the
 * pattern queue and, inside one sequencer session, schedules the metronome, the pattern, the
 * counting, cursor-frame moves, prompts and answer recording at times counted in measures. The two
 * finish tasks then close the recording and go on to the next pattern. Taps from padTap go to the
 * answer processor, and its partial review is published to the pattern channel. Subclasses supply
 * the queue, the result listener, the progress, the prompt flag and the finishing tasks.
 */
package ru.dorvatra.rhythmerr.game

import android.util.Log
import com.prilevia.tools.VersionDetector
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.MusicPosition
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Progress
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.StandardDuration

abstract class QuestionAndAnswerCycleState : InteractiveGameLevelState(UserInterfaceLayout.GAME_LEVEL_QA) {

    @Transient
    lateinit var answerProcessor: UserAnswerProcessor
        protected set

    /**
     * Read while the object is built, so strictness follows the figures of the current skill.
     */
    protected open val isStrictAnswerCheck = AccuracyManager.isStrictCheckForFigures(game.mode().skill.figures)

    @Transient
    protected lateinit var metronome: Metronome

    @Transient
    protected lateinit var tasks: TaskHolder

    @Transient
    protected lateinit var patternPlayer: PatternPlayer

    @Transient
    protected lateinit var seqSession: SequencerSession

    private val animationDuration = StandardDuration.SIXTEENTH.partOfWhole()

    protected val patternChannels get() = subscriptionManager.exercise.patterns

    open override suspend fun init() {
        super.init()
        subscriptionManager.exercise.showTempo += false
    }

    override fun initTransientFields() {
        super.initTransientFields()

        // The processor is built here and not in the constructor because the listener comes from
        // subclasses, and this field is transient.
        answerProcessor = UserAnswerProcessor(answerResultListener(), isStrictAnswerCheck)
        metronome = Metronome()
        tasks = createTaskHolder()
        // The cursor task is added to the player before any pattern is scheduled, so every pattern
        // beat moves the highlighted note index.
        patternPlayer = PatternPlayer().apply { addOnPatternBeatTask(tasks.updateCursorPosition) }
    }

    protected fun updateProgress() {
        subscriptionManager.exercise.progress += currentProgress()
    }

    override suspend fun run() {
        super.run()
        patternChannels.cursorType += R.id.listenIcon
        playAndListenPattern()
        updateProgress()
    }

    override fun restore() {
        super.restore()
        // A pattern had already been scheduled before the restore, so the queue is asked to repeat
        // it rather than skip it, and the old review is dropped.
        if (lastScheduledPattern != null) {
            queueManager.shouldRepeatPattern()
            clearReview()
        }
    }

    override suspend fun release() {
        with(subscriptionManager.exercise) {
            patterns.currentNoteIndex
        }
        super.release()
    }

    suspend fun playAndListenPattern() {
        queueManager.moveToNextPattern()
        // With no current pattern in the queue, nothing is scheduled and the last scheduled
        // pattern stays as it was.
        val pattern: Pattern = queueManager.currentPattern ?: return
        tasks.updateCursorPosition.reset()
        // Read once before the session starts, so every task in this cycle sees the same value.
        val showPhaseUserPrompt = isShowPhaseUserPrompt

        runSequencerSession { session ->
            seqSession = session

            val patternMeasures = 2
            val nextAnswerMeasure = 2
            // Two measures per session, one for listening and one for answering.
            session.measureCount = nextAnswerMeasure

            // Converts the animation length from a note value to milliseconds at the session's
            // tempo, so the UI transition matches the music.
            patternChannels.transitionDurationMs +=
                session.timeController.durationCalculator.noteDurationToMs(animationDuration).toInt()

            metronome.scheduleMeasures(session, patternMeasures)
            val patternTimeline = pattern.buildTimeline()
            patternPlayer.schedulePattern(session, patternTimeline)

            session.scheduleCounting { positionInMeasure ->
                subscriptionManager.music.position += MusicPosition(-1, positionInMeasure)
            }

            // Recording starts one tap window before the end of the first measure
            val acceptTapTime = 1.0 -
                    pattern.timeSignature.partOfMeasure(QuestionAndAnswerExerciseState.ACCEPT_TAP_WINDOW_DURATION)
            session.schedule(acceptTapTime, tasks.startAnswerRecording)

            // Cursor frame moves slightly ahead so its animation ends on the measure boundary
            session.schedule(1.0 - animationDuration, tasks.moveCursorFrameToAnswerRow)
            // Like the move to the answer row, this starts early so the animation finishes at the
            // end of the second measure.
            session.schedule(2.0 - animationDuration,
                tasks.moveCursorFrameToPatternRow)

            if (showPhaseUserPrompt) {
                session.schedule(0.0, tasks.sendListenPrompt)
            }
            // With two pattern measures this fires at 1.0, the start of the answer measure.
            session.schedule(patternMeasures - 1.0, tasks.sendOptRepeatPrompt)
            // Clears the prompt at the same moment the frame starts moving back to the pattern
            // row.
            session.schedule(2.0 - animationDuration, tasks.clearUserPrompt)

            // The answer is closed before the next pattern is taken, because the finish tasks are
            // scheduled in that order.
            session.scheduleFinishTask(tasks.finishAnswerRecording)
            session.scheduleFinishTask(tasks.nextPattern)
        }

        // The review is cleared only when a new pattern is shown, so a repeated pattern keeps its
        // review until recording clears it.
        if (pattern != lastScheduledPattern) {
            clearReview()
        }
        subscriptionManager.exercise.patterns.currentPattern += pattern
        lastScheduledPattern = pattern
    }

    protected fun clearReview() {
        patternChannels.userAnswer += null
    }

    override suspend fun padTap(eventTime: Long): Boolean {
        // Each successful tap rebuilds the partial review. A rejected tap replays the listen
        // prompt, and the result goes back to the caller.
        val tapSuccess = answerProcessor.userTap(eventTime)
        if (tapSuccess) {
            val review = answerProcessor.buildPartialAnswerReview()
            if (VersionDetector.isDebugVersion) {
                Log.d("Rhythmerr-DEBUG", "Review: $review")
            }
            patternChannels.userAnswer += review
        } else {
            tasks.sendListenPrompt.execute()
        }
        return tapSuccess
    }

    protected fun runCursor(cursorIconId: Int) {
        patternChannels.cursorType += cursorIconId
    }

    abstract fun currentProgress(): Progress

    protected abstract val queueManager: PatternQueue

    private var lastScheduledPattern: Pattern? = null

    protected abstract fun answerResultListener(): UserAnswerProcessor.ResultListener

    protected abstract fun createTaskHolder(): TaskHolder

    protected abstract val isShowPhaseUserPrompt: Boolean

    abstract inner class TaskHolder {
        abstract val finishAnswerRecording: RunnableSequencerTask.SyncWithSound
        abstract val nextPattern: RunnableSequencerTask
        val moveCursorFrameToPatternRow = RunnableSequencerTask.SyncWithSound {
            runCursor(R.id.listenIcon)
        }

        val moveCursorFrameToAnswerRow = RunnableSequencerTask.SyncWithSound {
            runCursor(R.id.answerIcon)
        }

        val startAnswerRecording = RunnableSequencerTask.SyncWithSound {
            clearReview()
            queueManager.currentPattern?.let {
                // Records against the current pattern, not the one captured at scheduling time.
                // Nothing is recorded if the queue is empty.
                answerProcessor.recordAnswerForPattern(it, 1, seqSession)
            }
        }

        internal val updateCursorPosition = UpdateCursorPositionTask(game(),
            subscriptionManager.exercise.patterns.currentNoteIndex)

        val clearUserPrompt = RunnableSequencerTask {
            subscriptionManager.basicUi.userPrompt.send(R.string.empty)
        }

        val sendListenPrompt = RunnableSequencerTask.SyncWithSound {
            subscriptionManager.basicUi.userPrompt.send(R.string.listen)
        }

        val sendOptRepeatPrompt = RunnableSequencerTask.SyncWithSound {
            with(subscriptionManager.basicUi.userPrompt) {
                // The repeat prompt is sent only when a non-blank prompt is already shown. With no
                // last value, or a blank one, nothing is sent.
                if (lastValue?.value.isNullOrBlank().not()) {
                    send(R.string.repeat)
                }
            }
        }
    }
}
