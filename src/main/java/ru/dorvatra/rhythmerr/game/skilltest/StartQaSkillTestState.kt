/*
 * Opens the placement skill test, gated on remaining free or paid session time. With time left, it
 * tracks the opening, switches to a 75 BPM exercise mode, publishes the title, back button, tempo
 * and time signature, then presents intro slides. Without time, it tracks the daily limit hit and
 * asks the controller for the purchase screen, passing a new instance of this state. The main
 * action enters a count-in that wraps the actual test state.
 */
package ru.dorvatra.rhythmerr.game.skilltest

import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.MusicParams
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.ExerciseMode
import ru.dorvatra.rhythmerr.game.Freemium
import ru.dorvatra.rhythmerr.game.GameState
import ru.dorvatra.rhythmerr.game.CountInState
import ru.dorvatra.rhythmerr.game.isUsingBluetoothAudio
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.ui.SlidesPresenter
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames

class StartQaSkillTestState : GameState() {

    private val abTestManager: AbTestManager get() = get()

    override suspend fun init() {
        super.init()
        val freemium = get<Freemium>()
        if (freemium.haveFreeOrPaidSessionTime) {
            eventTracker.trackEvent(
                Category.ACTIVATION, CoreEventNames.PLACEMENT_TEST.OPENED
            )
            // Must run before the music subscriptions below, since they read tempo and time
            // signature from the current mode.
            game.setMode(ExerciseMode(musicParams = MusicParams(tempoBpm = 75)))

            with(subscriptionManager) {
                basicUi.run {
                    sendTitle(R.string.skill_test_title)
                    showBackButton += true
                }
                music.tempoBpm += game.mode().tempoBpm
                music.timeSignature += game.mode().timeSignature
            }
            val introSlides = listOf(
                InfoSlide(R.string.placement_test_intro),
                InfoSlide(R.string.intro_comment_1, R.drawable.intro_1),
                InfoSlide(R.string.intro_comment_2, R.drawable.intro_2),
                InfoSlide(R.string.intro_comment_3, R.drawable.intro_3),
            )
            val introFinal =
                if (isUsingBluetoothAudio())
                    introSlides +
                        InfoSlide(R.string.recommendation_dont_use_bt_audio, R.drawable.bluetooth_warning)
                else introSlides
            SlidesPresenter(subscriptionManager).present(introFinal)
        }
        else {
            tracker().trackEvent(Category.ACTIVATION, CoreEventNames.HIT_DAILY_TIME_LIMIT)
            game.withController {
                showPurchaseScreen(
                    StartQaSkillTestState()
                )
            }
        }

    }

    override suspend fun mainAction() {
        runTest()
    }

    private suspend fun runTest() {
        // The test state is handed to CountInState rather than entered directly.
        game.changeState(CountInState(QaSkillTestState()))
    }

}
