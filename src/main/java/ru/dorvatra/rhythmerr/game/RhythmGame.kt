/*
 * Runs the game as a state machine: RhythmGame holds the current GameState, and changeState
 * releases the old state, starts or stops the audio engine when the two states differ in needing
 * it, then initializes or restores the new state and runs it. Transitions run in the core
 * coroutine context, and a mutex marks one in progress. A request that arrives meanwhile is parked
 * as the single pending state and applied afterwards. The inner Controller maps input and
 * navigation onto state calls or transitions and records statistics in the current
 * ExerciseContext. Serializable snapshots pair the state with subscription values for sleep, pause
 * and surveys.
 */
package ru.dorvatra.rhythmerr.game

import android.app.Activity
import android.util.Log

import java.io.Serializable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.audio.AudioEngine
import ru.dorvatra.rhythmerr.audio.Sequencer
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.skilltest.StartQaSkillTestState
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.ui.surveys.Survey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerEvent
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.persistence.Cache
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker
import ru.dorvatra.rhythmerr.ui.UsageTimeTracker

class RhythmGame : KoinComponent {
    val stateFactory = StateFactory()
    val scopes: CoroutineScopes by inject()

    val audioEngine: AudioEngine by inject()
    val tracker: EventTracker by inject()

    val usageTimeTracker : UsageTimeTracker by inject()

    val subscriptionManager: SubscriptionManager  by inject()

    val cache : Cache by inject()

    // Restored from the cache, or started anew when nothing is cached
    val practiceSession : PracticeSession by lazy {
        cache.get<PracticeSession>(Cache.CacheEntry.PRACTICE_SESSION) ?: PracticeSession()
    }

    /**
     * Collects statistics for the exercise under way; initNewContext hands it to the practice
     * session and replaces it with a fresh one that keeps the same mode.
     */
    private var exerciseContext : ExerciseContext = ExerciseContext(ExerciseMode())

    var activity: Activity? = null
    /**
     * Holds at most one request, so if several arrive during one transition only the last
     * survives.
     */
    private var pendingNextState: GameState? = null
    var currentState: GameState = stateFactory.initial()
        private set
    internal val controller = Controller()
    /**
     * Serves as a busy flag around one transition; changeState tests isLocked instead of waiting,
     * so no caller suspends on it.
     */
    private var stateChangeMutex = Mutex()

    internal fun mode() : ExerciseMode = exerciseContext.mode

    internal fun exerciseContext() : ExerciseContext = exerciseContext

    /**
     * changeState, the serialization methods, withController and the lifecycle methods all switch
     * to the core scope's context through this.
     */
    suspend fun <T> withCoreContext(block : suspend CoroutineScope.() -> T) : T = withContext(scopes.core.coroutineContext, block)

    // A state requested while a transition is in progress is applied once that transition ends
    suspend fun changeState(newState: GameState): Unit = withCoreContext {
        // Covers a changeState issued from inside a state's release, init or run while the lock is
        // held: since Mutex is not reentrant, waiting here would never finish, so the request is
        // parked and the call returns.
        if (stateChangeMutex.isLocked) {
            pendingNextState = newState
            return@withCoreContext
        }

        try {
            try {
                stateChangeMutex.withLock {
                    // For the same state, release and the audio update are skipped but restore or
                    // init and run still happen, which is how init re-runs the current state.
                    if (currentState != newState) {
                        with(currentState) {
                            if (hasInitialized())  release()
                        }
                        // Placed after the old state is released and before the new one is
                        // initialized, so the engine is ready when init and run use it.
                        updateAudioEngineState(currentState, newState)
                        currentState = newState
                        updateTrackerProperties()
                    }
                    with(newState) {
                        if (hasInitialized())
                            restore()
                        else
                            init()
                        run()
                    }
                }
            }
            catch (exception: Exception) {
                // Cancellation of the calling coroutine is no game error: it propagates
                if (exception is CancellationException) throw exception
                // A failure in any other state switches to ErrorState; a failure inside ErrorState
                // itself is wrapped and rethrown, so the error path cannot recurse.
                if (newState !is ErrorState)
                    errorOccurred(exception)
                else
                    throw IllegalStateException(exception)
            }
        }
        finally {
            // Runs after success, error or cancellation; the field is cleared before the recursive
            // call so that call does not pick the same request up again.
            pendingNextState?.let {
                pendingNextState = null
                changeState (it)
            }
        }
    }

    suspend fun restoreState(state: GameState) = changeState (state)

    /**
     * Acts only on a difference: leaving an engine-needing state for one that does not releases
     * the engine, while moving between two states that both need it does nothing.
     */
    private suspend fun updateAudioEngineState(fromState: GameState, toState: GameState) {
        if (fromState.isRequiresAudioEngine != toState.isRequiresAudioEngine) {
            if (toState.isRequiresAudioEngine) {
                audioEngine.init()
            } else {
                audioEngine.release()
            }
        }
    }

    suspend fun getSerializableState(): SerializableState = withCoreContext {
        SerializableState(
            currentState,
            subscriptionManager.createValuesSnapshot()
        )
    }

    /**
     * Subscription values are restored first, so the state finds them when it restores or
     * initializes.
     */
    suspend fun restoreSerializableState(state: SerializableState) {
        subscriptionManager.restoreValues(state.channelsSnapshot)
        changeState (state.gameState)
    }

    data class SerializableState(val gameState: GameState, val channelsSnapshot: SubscriptionManager.Snapshot) :
        Serializable

    /**
     * currentState is passed unchanged, so changeState skips release and the audio update and only
     * restores or initializes and runs it.
     */
    suspend fun init(activity: Activity) = withCoreContext {
        this@RhythmGame.activity = activity
        restoreState(currentState)
    }

    /**
     * Only a SleepState brings back the saved state and subscription values; from any other state
     * just the usage session starts.
     */
    suspend fun awake() = withCoreContext {
        with(currentState) {
            if (this is SleepState)
                restoreSerializableState(this.serializableState)
        }
        usageTimeTracker.startSession()
    }

    /**
     * The snapshot is taken before the transition, so it captures the state that was current and
     * awake can return to it.
     */
    suspend fun sleep() = withCoreContext {
        changeState (SleepState(getSerializableState()))
        usageTimeTracker.endSession()
    }

    /**
     * Releases the current state directly, outside changeState, and waits for the practice session
     * to be written on the IO context.
     */
    suspend fun release() = withCoreContext {
        activity = null
        currentState.release()
        scopes.withIoContext{
            cache.put(Cache.CacheEntry.PRACTICE_SESSION, practiceSession)
        }
    }

    fun launchWithController(actionOnController: suspend Controller.() -> Unit): Job =
        scopes.core.launch{ controller.actionOnController() }

    suspend fun <T>withController(actionOnController: suspend Controller.() -> T): T =
        withCoreContext { controller.actionOnController() }

    private fun tag(): String = javaClass.simpleName

    private suspend fun errorOccurred(e : Exception) {
        Log.e(tag(), "Exception", e)
        tracker.trackException(e)
        // Set directly while changeState still holds the mutex; ErrorState is only initialized
        // here, not run.
        currentState = ErrorState(e)
        currentState.init()
    }

    /**
     * Compared by identity: if another transition has already replaced the expected instance, the
     * call does nothing, so a late caller cannot override a newer state.
     */
    internal suspend fun compareAndSetState(newState: GameState, expectedCurrentState: GameState): Unit = withCoreContext {
        if (currentState === expectedCurrentState)
            changeState(newState)
    }

    private fun updateTrackerProperties() {
        tracker.setSuperProperty("State", currentState::class.java.simpleName)
    }

    fun setMode(exerciseMode: ExerciseMode) {
        exerciseContext.mode = exerciseMode
    }

    /**
     * Unlike release, the cache write is launched on the IO scope and not awaited.
     */
    fun initNewContext() {
        with(practiceSession) {
            addFinishedExercise(exerciseContext)
            exerciseContext = ExerciseContext(exerciseContext.mode)
        }

        scopes.io.launch {
            cache.put(Cache.CacheEntry.PRACTICE_SESSION, practiceSession)
        }
    }

    /**
     * A state that does not need the engine is only reported to the tracker; the action still runs
     * on the sequencer's audio context.
     */
    suspend fun <T> withSequencer(actionOnSequencer: suspend Sequencer.() -> T): T = withCoreContext {
        if (!currentState.isRequiresAudioEngine)
            tracker.trackException(
                IllegalStateException("Audio Engine is not required by state $currentState and may be stopped")
            )
        val sequencer = audioEngine.sequencer
        sequencer.withAudioContext { sequencer.actionOnSequencer() }
    }

    inner class Controller : KoinComponent {
        val roadmap: Roadmap by inject()
        val preferences: Preferences by inject()
        val abTestManager : AbTestManager by inject()

        suspend fun midiNoteOn(eventTime: Long): Boolean {
            with (exerciseContext().exerciseStatistics) {
                // The value before the increment is compared, so the event is tracked once, on the
                // note that raises the count from 1 to 2.
                if (midiNoteCount++ == 1)
                    tracker.trackEvent(Category.ACTIVATION, "Answered using MIDI")
            }
            return padTapped (eventTime)
        }

        suspend fun padTapped (eventTime: Long): Boolean =
            currentState.padTap(eventTime)

        suspend fun pause() {
            // Only interactive level states can be paused; the paused state carries a snapshot so
            // resume can bring the level back.
            if (currentState !is InteractiveGameLevelState) return
            changeState(PausedState(getSerializableState()))
        }

        suspend fun startLesson (avoidSkillTest : Boolean = false) {
            // The skill test is chosen only when avoidSkillTest is false, the roadmap has nothing
            // finished and the pre-test is not marked finished; any one of these opens the lesson.
            if (avoidSkillTest || roadmap.hasFinishedSomething() || preferences.preTestHasFinished) {
                changeState (stateFactory.openLesson())
            } else
                startSkillTest()
        }

        suspend fun passed() {
            with (exerciseContext()) {
                exerciseStatistics.passed()
                currentPatternStatistics.passed()
            }
        }

        suspend fun failed() {
            with (exerciseContext()) {
                exerciseStatistics.failed()
                currentPatternStatistics.failed()
            }
        }

        suspend fun missed() {
            with (exerciseContext()) {
                exerciseStatistics.missed()
                currentPatternStatistics.missed()
            }
        }

        suspend fun doAction(actionId: Int): Boolean = currentState.doAction(actionId)

        suspend fun resumeLevel() {
            with(currentState) {
                // A paused state resumes itself; from any other state a lesson is opened.
                if (this is PausedState) resume()
                else changeState (stateFactory.openLesson())
            }
        }

        suspend fun back() =
            currentState.back()

        suspend fun showLevelsList() =
            changeState(stateFactory.showRoadmap())

        suspend fun mainAction() = currentState.mainAction()

        suspend fun altAction() = currentState.altAction()

        suspend fun calibrateLatency() =
            changeState (stateFactory.calibrate())

        suspend fun moveToNextSkill() {
            val nextSkill = roadmap.moveToNextSkill()
            // Only the skill changes; the music parameters of the current mode are carried over.
            setMode (ExerciseMode(nextSkill, mode().musicParams))
        }

        suspend fun moveToLastDoneSkillOfType(type : ExerciseType) {
            val lastSkill = roadmap.getLastDoneSkillOfType(type)

            tracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.ROLLED_BACK_TO + type.shortName, EventProperties.properties(
                "To skill" to lastSkill.shortId(),
                "To skill index" to with(Roadmap) { lastSkill.humanIndex() }
            ))

            // The roadmap pointer is moved after the rollback event is tracked, then the mode
            // follows it with the current music parameters.
            roadmap.currentSkill = lastSkill
            setMode (ExerciseMode(lastSkill, mode().musicParams))
        }

        suspend fun userInput(value: String) = currentState.userInput(value)

        suspend fun showSurveys(surveys: List<Survey>, returnState: GameState = currentState) {
            // The default return state is the one current at call time, snapshotted together with
            // the subscription values.
            val state = SerializableState(
                returnState,
                subscriptionManager.createValuesSnapshot()
            )
            // The same snapshot is passed for both serialized-state parameters of SurveyState.
            changeState(SurveyState(surveys, state, state))
        }

        suspend fun showSurveysIfAvailable(
            trigger: SurveyTriggerEvent,
            returnState: GameState = currentState
        ) {
            // An empty survey list counts as none; then the game goes to returnState only if it is
            // not already current, so the current state is not re-run.
            SurveysManager()
                .getSurveysToShow(trigger)
                .let { if (it.isNotEmpty()) it else null }
                ?.let { showSurveys(it, returnState) }
                ?: run {
                    if (currentState != returnState)
                        changeState (returnState)
                }
        }

        fun finish() {
            // Launched on the ui scope; with no attached activity nothing happens.
            scopes.ui.launch { activity?.finish() }
        }

        suspend fun startSkillTest() {
            changeState (StartQaSkillTestState())
        }

        /**
         * The given state is handed to the purchase state for it to move on to after the purchase
         * flow.
         */
        suspend fun showPurchaseScreen(stateAfrerPurchase: GameState) {
            changeState (
                IAPPurchaseState(PremiumFeature.UNLIMITED_ACCESS_TO_ALL_LEVELS, stateAfrerPurchase)
            )
        }
    }
}
