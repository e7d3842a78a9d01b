/*
 * Count-in state that reuses the return state's UI layout. On init it clears the exercise display,
 * and on run it schedules a single metronome measure in a sequencer session. The listener's onStop
 * hides the count-in through super before handing control back to returnState.
 */
package ru.dorvatra.rhythmerr.game

import kotlin.jvm.Transient
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Progress

// Plays one count-in measure, then switches back to the state it was entered from.
class CountInState(private val returnState: InteractiveGameLevelState) : InteractiveGameLevelState(
    returnState.uiLayout
) {

    /**
     * Because it is transient, this is not carried along with the state; initTransientFields
     * builds a new one.
     */
    @Transient
    private lateinit var metronome: Metronome

    override fun initTransientFields() {
        super.initTransientFields()
        metronome = Metronome()
    }

    override suspend fun init() {
        super.init()

        // Clears the current pattern and zeroes progress so that nothing left from the previous
        // state shows during the count-in.
        subscriptionManager.exercise.apply {
            patterns.currentPattern += null
            progress += Progress(0, 0)
        }

        subscriptionManager.basicUi.userPrompt send R.string.ready
    }

    override suspend fun run() {
        super.run()
        runSequencerSession {
            metronome.scheduleMeasures(
                session = it,
                measureCount = 1,
                tickListener = object : CountInMetronomeListener() {
                    override suspend fun onStop() {
                        super.onStop()
                        returnToPrevState()
                    }
                }
            )
        }
    }

    private suspend fun returnToPrevState() {
        game().compareAndSetState(returnState, this)
    }
}
