package ru.dorvatra.rhythmerr.game

import org.koin.core.component.get

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerEvent
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder
import ru.dorvatra.rhythmerr.ui.qa.RateAppManager

class FinishExerciseState(
    val moveToNextSkill: Boolean,
    val reduceTempo: Boolean = !moveToNextSkill,
    specialSlides: Iterable<InfoSlide> = emptyList(),
    val actionToExecuteAfterExercisedHasFinished: suspend () -> Unit = {},
    var nextState: GameState? = null,
    val changeTempo: Boolean = true,
    val failed: Boolean = !moveToNextSkill,
    val cardsOnNegativeExit: List<InfoSlide> = emptyList(),
    val onNegativeExitCallback: suspend () -> Unit = {},
    val allowRestart: Boolean = true,
    val allowContinue: Boolean = true
) : AbstractGameLevelState() {
    private val slides = specialSlides.toMutableList()
    private val tempoManager: TempoManager get() = get()
    private val rateAppManager: RateAppManager get() = get()
    private val abTestManager: AbTestManager get() = get()
    // Computed once, when the state is built, so the value reflects the remaining time before this
    // exercise's result is processed.
    private val hasRemainingPracticeTime = game.practiceSession.recommendedSessionRemainTime > 0

    override suspend fun init() {
        super.init()

        val properties = PropertyMapBuilder.exercisePattern(subscriptionManager)
        val tracker = tracker()
        if (failed) {
            game.exerciseContext.result = ExerciseContext.Result.FAILED
            tracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.FAILED, properties)
            slides.addAll(cardsOnNegativeExit)

            // Counts failures already recorded in the session; the current failure is not among
            // them, so 0 means this is the first failure and 2 means the third.
            val count = game.practiceSession.finishedExercises.count { it.result == ExerciseContext.Result.FAILED }

            // The hint is shown on the first failure and again on the third one
            if (hasRemainingPracticeTime && count in setOf(0, 2)) {
                slides.add(
                    InfoSlide(R.string.hint_count_beats_out_loud, analyticsEvent = "Hint shown: Count Rhythm")
                )
            }
        } else {
            game.exerciseContext.result = ExerciseContext.Result.COMPLETED
            tracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.COMPLETED, properties)
        }

        // Runs after the result is stored and tracked, but before the tempo and skill change, so
        // the callback sees the tempo and skill of the exercise that just ended.
        actionToExecuteAfterExercisedHasFinished()

        val currentTempo = tempoManager.currentUserTempo
        tempoManager.currentUserTempo = if (changeTempo) {
            tempoManager.nextTempo(reduceTempo)
        } else {
            currentTempo
        }

        if (moveToNextSkill) {
            game.withController {
                roadmap.onSkillDone(roadmap.currentSkill)
                moveToNextSkill()
                // A caller-supplied next state takes precedence; the roadmap is shown only when
                // none was given and the skill just reached is the last.
                if (nextState == null && roadmap.currentSkillIsLast()) {
                    nextState = RoadmapState()
                    eventTracker.trackEvent(Category.ACTIVATION, CoreEventNames.LEVEL.COMPLETED_LAST, properties)
                }
            }
        }
        // Like a move to the next skill, a roll-back comes after the tempo update
        if (failed) onNegativeExitCallback()
        // Comes after the tempo and skill updates, so the new context is built from the updated
        // values.
        game().initNewContext()
    }

    override suspend fun run() {
        super.run()
        if (allowRestart && hasRemainingPracticeTime && freemium.haveFreeOrPaidSessionTime) {
            startNextExercise()
        } else {
            showFinishLessonSlide()
        }
    }

    private suspend fun startNextExercise() {
        // Falls back to a regular exercise start, carrying the special slides and any failure hint
        // added in init.
        val state = nextState ?: StartExerciseState(slides)
        game.withController {
            showSurveysIfAvailable(SurveyTriggerEvent.FinishedExercise, state)
        }
    }

    private suspend fun showFinishLessonSlide() {
        game.withController {
            showSurveysIfAvailable(SurveyTriggerEvent.FinishedSession)
        }

        subscriptionManager.exercise.padEnabled += false

        subscriptionManager.basicUi.run {
            if (allowContinue) sendAltActionName(R.string.action_continue)

            if (freemium.haveFreeOrPaidSessionTime) {
                sendMainActionName(R.string.action_finish_lesson)
                userMessage += UserMessage(
                    if (moveToNextSkill) {
                        R.string.session_finished_excellent
                    } else {
                        R.string.session_finished
                    }
                )
            }
        }

        if (rateAppManager.isShowRateAppRequestWhenFinishedSession(moveToNextSkill)) {
            subscriptionManager.basicUi.uiLayout.send(UserInterfaceLayout.RATE_APP)
            return
        }

        // With session time left, the lesson screen stays up and waits for the main or alternative
        // action. Without it, the flow goes straight on to the next exercise.
        if (freemium.haveFreeOrPaidSessionTime) {
            return
        }
        startNextExercise()
    }

    override suspend fun mainAction() {
        game.withController {
            finish()
        }
    }

    override suspend fun altAction() {
        startNextExercise()
    }
}
