/*
 * Game state that presents its slides during init, then in mainAction calls compareAndSetState
 * with nextState and itself as the expected state.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.ui.SlidesPresenter

class SlideShowState(
    val slides: List<InfoSlide>,
    val nextState: GameState
) : GameState() {

    override suspend fun init() {
        super.init()
        SlidesPresenter(subscriptionManager = subscriptionManager).present(slides)
    }

    override suspend fun mainAction() {
        game.compareAndSetState(nextState, this)
    }
}
