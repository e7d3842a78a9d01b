/*
 * Game state active while paused. Its init logs a paused event and asks the UI to show the pause
 * dialog. Its main action resumes the game by restoring the saved state it was built with.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.PropertyMapBuilder

class PausedState(val prevState: RhythmGame.SerializableState) : GameState() {
  override suspend fun init() {
    super.init()
    tracker().trackEvent(Category.ACTIVATION, "Paused", PropertyMapBuilder.exercisePattern(subscriptionManager))
    subscriptionManager.basicUi.uiLayout.send(UserInterfaceLayout.SHOW_PAUSE_DIALOG)
  }

  override suspend fun mainAction() {
    resume()
  }

  internal suspend fun resume() {
    game().restoreSerializableState(prevState)
  }
}
