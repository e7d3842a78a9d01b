/*
 * A control message that carries a requested tempo in beats per minute.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.control

import ru.dorvatra.rhythmerr.game.subscriptions.ControlMessage

data class ChangeTempo(val tempoBpm: Int) : ControlMessage
