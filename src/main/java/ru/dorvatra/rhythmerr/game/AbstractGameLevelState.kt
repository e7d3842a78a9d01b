/*
 * Base for game states that run an exercise level. On init it publishes the current game mode's
 * title, figures, exercise type, accuracy, tempo and time signature to the subscription manager,
 * and then pushes live statistics and session timing. Going back also sends an activation tracking
 * event. Sequencer work runs with the mode's music parameters.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.get
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.RhythmicFiguresSet
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

abstract class AbstractGameLevelState : GameState() {

    protected val freemium: Freemium get() = get()

    protected fun updateExerciseModeProperties() {
        val exerciseMode = gameMode()
        subscriptionManager.basicUi.apply {
            sendTitle(exerciseMode.type.skillNameResId)
            showBackButton += true
        }
        subscriptionManager.exercise.apply {
            figures += RhythmicFiguresSet(exerciseMode.skill.figures)
            exerciseType += exerciseMode.type
            accuracyLevel += exerciseMode.accuracyLevel
        }
        subscriptionManager.music.apply {
            tempoBpm += exerciseMode.tempoBpm
            timeSignature += exerciseMode.timeSignature
        }
        updateStatistics()
    }

    /**
     * Republishes the statistics and the recommended and free remaining minutes. It is public, so
     * callers can refresh these values without resending the mode properties.
     */
    fun updateStatistics() {
        val exerciseContext = game().exerciseContext()
        subscriptionManager.exercise.statistics += exerciseContext.exerciseStatistics.clone()
        subscriptionManager.session.recommendContinuePracticeMin += game.practiceSession.recommendedSessionRemainTime
        subscriptionManager.session.remainingFreeTimeMin += freemium.freeSessionRemainingMin
    }

    override suspend fun init() {
        super.init()
        updateExerciseModeProperties()
    }

    override suspend fun back() {
        super.back()
        tracker().trackEvent(
            Category.ACTIVATION,
            "Pressed back",
            PropertyMapBuilder.exercisePattern(subscriptionManager)
        )
    }

    /**
     * Reads the mode's music parameters first, then runs the task inside one sequencer session.
     */
    suspend fun runSequencerSession(task: suspend (SequencerSession) -> Unit) {
        val musicParams = gameMode().musicParams
        game.withSequencer {
            runSession(musicParams, task)
        }
    }
}
