/*
 * Defines the base of a serializable game state that the game drives through a lifecycle: init
 * resets subscription channels and sets transient fields, run marks the state initialized, and
 * release unsubscribes it and may reset the sequencer. Input hooks default to doing nothing,
 * except back, which shows the levels list. Subclasses register numbered actions, and doAction
 * dispatches to them by id.
 */
package ru.dorvatra.rhythmerr.game

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.ActionsIdList
import ru.dorvatra.rhythmerr.tracking.EventTracker

abstract class GameState : Serializable, KoinComponent {
  /**
   * Resolved from Koin on every access and never stored, so no reference to the game ends up in
   * the serialized state.
   */
  protected val game: RhythmGame get() = get()
  protected val subscriptionManager: SubscriptionManager get() = get()

  /**
   * Only takes effect when isRequiresAudioEngine is also true.
   */
  protected open val isResetSequencer = true
  protected fun tag(): String = javaClass.simpleName

  open suspend fun padTap(eventTime: Long): Boolean = false
  open suspend fun back() {
    with(game()) { withController { showLevelsList() } }
  }
  open suspend fun altAction(): Unit = Unit
  open suspend fun mainAction() {
    // By default a main action counts as a pad tap at the current moment; the Boolean result is
    // dropped.
    padTap(SystemClock.uptimeMillis())
  }

  open suspend fun init() {
    with(subscriptionManager) {
      resetAllChannels()
    }
    initTransientFields()
  }

  // Init your objects, start your tasks
  internal open suspend fun run() {
    initialized = true
  }

  // restore after state loaded from persistence
  open fun restore() {
    initTransientFields()
  }

  // Clean your rubbish, stop your tasks
  open suspend fun release() {
    subscriptionManager.unsubscribeOwnerFromAllChannels(this)
    resetSequencerIfRequired()
  }

  /**
   * Transient, so serialization loses it; initTransientFields refills it from Koin in init,
   * restore and readObject. Reading it before any of those throws
   * UninitializedPropertyAccessException.
   */
  @Transient protected lateinit var eventTracker: EventTracker

  fun context(): Context = Application.context
  fun game() = game
  fun tracker() = eventTracker
  protected fun gameMode() = game.mode()

  @Throws(IOException::class, ClassNotFoundException::class)
  private fun readObject(objectInputStream: ObjectInputStream) {
    // Non-transient fields are read first; transient ones must then be rebuilt by hand, because
    // deserialization skips constructors.
    objectInputStream.defaultReadObject()
    initTransientFields()
  }

  open suspend fun userInput(value: String) = Unit

  private val actionsRegistry = mutableMapOf<Int, Action>()
  internal open val isRequiresAudioEngine = false
  suspend fun doAction(actionId: Int): Boolean {
    val action = actionsRegistry[actionId]
    // The inner return leaves doAction with true once the block has run. An unknown id takes the
    // elvis branch: doAction(7) with nothing registered under 7 returns false.
    return action?.run {
      block()
      return true
    } ?: return false
  }

  suspend protected fun registerAction(id: Int, block: suspend () -> Unit) {
    registerAction(Action(id, block))
  }
  protected fun registerAction(action: Action) {
    // Registering the same id again replaces the earlier action.
    actionsRegistry[action.id] = action
    with(subscriptionManager) {
      // Publishes every registered id each time, not only the new one.
      basicUi.availableActions += ActionsIdList(actionsRegistry.keys.toList())
    }
  }

  private var initialized = false
  fun hasInitialized() = initialized

  fun string(resId: Int): String = context().getString(resId)

  protected open fun initTransientFields() {
    eventTracker = get()
  }

  protected suspend fun resetSequencerIfRequired() {
    // isRequiresAudioEngine defaults to false, so a subclass must opt in before any reset happens.
    if (isRequiresAudioEngine && isResetSequencer)
      game().withSequencer {
        stopAndReset()
      }
  }
}
