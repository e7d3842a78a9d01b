/*
 * Base state for interactive levels: it needs the audio engine and sends its layout to the UI on
 * init. It also brackets each run with a deep practice iteration, started after the base run and
 * ended before the base release.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout

abstract class InteractiveGameLevelState(val uiLayout: UserInterfaceLayout) : AbstractGameLevelState() {
    override val isRequiresAudioEngine
        get() = true

    /**
     * True only when usage is limited, the practice session is active, and the deep practice time
     * is strictly over the remaining free time.
     */
    fun isFreeTimeExpired(): Boolean =
        !freemium.isUnlimitedUsage && game.practiceSession.isActive && game.practiceSession.currentDeepPracticeSessionDurationMs > freemium.freeSessionRemainingMs


    override suspend fun init() {
        super.init()
        subscriptionManager.basicUi.uiLayout.send(uiLayout)
    }

    override suspend fun release() {
        game.practiceSession.endDeepPracticeIteration()
        super.release()
    }

    override suspend fun run() {
        super.run()
        game.practiceSession.startDeepPracticeIteration()
    }
}
