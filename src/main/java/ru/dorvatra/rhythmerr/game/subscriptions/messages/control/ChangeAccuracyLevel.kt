/*
 * A control message that carries the AccuracyManager accuracy level to switch to.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.control

import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.subscriptions.ControlMessage

data class ChangeAccuracyLevel(val accuracyLevel: AccuracyManager.AccuracyLevel) : ControlMessage
