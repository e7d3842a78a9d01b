/*
 * Game state that prepares an exercise for the roadmap's current skill. run records level metrics.
 * If free or paid session time remains, it sets the exercise mode, pushes tempo, time signature,
 * figures and a new Pattern for that signature to the subscription manager, and shows slides.
 * Otherwise it tracks the limit event and opens the purchase screen. Tempo and accuracy change
 * requests are subscribed in both cases, and mainAction moves on to the lesson state built by
 * StateFactory.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.get

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.MusicParams
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeAccuracyLevel
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeTempo
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.RhythmicFiguresSet
import ru.dorvatra.rhythmerr.game.ui.SlidesManager
import ru.dorvatra.rhythmerr.game.ui.SlidesPresenter
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

class StartExerciseState(
    val specialSlides: List<InfoSlide> = emptyList()
) : AbstractGameLevelState() {

    /**
     * Looked up through Koin on every access rather than stored in a field.
     */
    private val accuracyManager: AccuracyManager get() = get()
    private val tempoManager: TempoManager get() = get()

    override suspend fun run() {
        super.run()

        val roadmap = get<Roadmap>()
        val requiredSkill = roadmap.currentSkill

        val coreTracker = game().tracker
        coreTracker.setMetric(CoreEventNames.LEVEL.ID_PROPERTY, requiredSkill.shortId())
        coreTracker.setMetric(CoreEventNames.LEVEL.INDEX_PROPERTY, with(Roadmap) { requiredSkill.humanIndex() })

        if (freemium.haveFreeOrPaidSessionTime) {
            val tempo = tempoManager.currentUserTempo
            val timeSignature = requiredSkill.timeSignature
            game().setMode(ExerciseMode(
                skill = requiredSkill,
                MusicParams(
                    timeSignature = timeSignature,
                    tempoBpm = tempo
                )
            ))

            updateExerciseModeProperties()

            // Here += is the subscription type's own operator; padEnabled += false shows it is not
            // numeric addition.
            subscriptionManager.music.tempoBpm += tempo
            subscriptionManager.music.timeSignature += timeSignature
            subscriptionManager.exercise.figures += RhythmicFiguresSet(requiredSkill.figures)
            subscriptionManager.exercise.patterns.currentPattern += Pattern(timeSignature)
            // Special slides take precedence. Otherwise, skill slides appear only when
            // requiredSkill equals roadmap.maxAchievedSkill, and a null slide list becomes empty.
            val slides = if (specialSlides.isNotEmpty()) {
                specialSlides
            } else {
                if (requiredSkill == roadmap.maxAchievedSkill) {
                    SlidesManager().getSlidesForSkill(requiredSkill) ?: emptyList()
                } else
                    emptyList()
            }.let {
                // The Bluetooth warning is appended last and is shown even when no other slides
                // are.
                if (isUsingBluetoothAudio())
                    it + InfoSlide(
                        R.string.recommendation_dont_use_bt_audio, R.drawable.bluetooth_warning
                    )
                else
                    it
            }
            SlidesPresenter(subscriptionManager, true).present(slides)
            // Pad input is switched off once the slides are handed over; padTap below also returns
            // false.
            subscriptionManager.exercise.padEnabled += false
        } else {
            tracker().trackEvent(
                Category.ACTIVATION,
                CoreEventNames.HIT_DAILY_TIME_LIMIT,
                PropertyMapBuilder.exercisePattern(subscriptionManager)
            )
            game.withController {
                // The purchase screen receives a fresh StartExerciseState that carries the same
                // special slides.
                showPurchaseScreen(StartExerciseState(specialSlides))
            }
        }

        // Registered after both branches, so tempo and accuracy requests are handled even when the
        // time limit was hit.
        subscriptionManager.exerciseParamsControl.changeAccuracyLevelRequest.subscribe(
            game.scopes.core,
            this,
            ::onChangeAccuracyRequest
        )
        subscriptionManager.exerciseParamsControl.changeTempoRequest.subscribe(
            game.scopes.core,
            this,
            ::onChangeTempoRequest
        )
    }

    /**
     * Keeps the tempo in step in three places: the exercise mode's music params, TempoManager's
     * user tempo and the music tempo subscription.
     */
    suspend fun onChangeTempoRequest(message: ChangeTempo) {
        val newTempo = message.tempoBpm
        with(game.exerciseContext()) {
            // Replaced with a copy rather than changed in place.
            mode = mode.copy(musicParams = mode.musicParams.copy(tempoBpm = newTempo))
        }
        tempoManager.currentUserTempo = newTempo

        subscriptionManager.music.tempoBpm += newTempo
    }

    /**
     * Same pattern as onChangeTempoRequest for accuracy: AccuracyManager, then the exercise mode,
     * then the exercise accuracy subscription.
     */
    suspend fun onChangeAccuracyRequest(value: ChangeAccuracyLevel) {
        val newAccuracyLevel = value.accuracyLevel

        accuracyManager.accuracyLevel = newAccuracyLevel

        with(game.exerciseContext()) {
            mode = mode.copy(accuracyLevel = newAccuracyLevel)
        }
        subscriptionManager.exercise.accuracyLevel += newAccuracyLevel
    }

    override suspend fun padTap(eventTime: Long): Boolean {
        // Always false, so this state handles no pad taps.
        return false
    }

    override suspend fun mainAction() {
        playLevel()
    }

    private suspend fun playLevel() {
        // The lesson state depends on the current game mode's exercise type; see
        // StateFactory.runLesson.
        val nextState = game.stateFactory.runLesson(
            gameMode()
        )
        game.compareAndSetState(nextState, this@StartExerciseState)
    }
}
