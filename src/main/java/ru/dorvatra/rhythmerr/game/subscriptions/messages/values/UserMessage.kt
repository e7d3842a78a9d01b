/*
 * Holds a message for the user: its text, given either as a literal string or as a string resource
 * id, and a flag for whether it needs attention.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

import ru.dorvatra.rhythmerr.game.subscriptions.StringValue

data class UserMessage(
        val text: StringValue = StringValue.empty,
        val attention: Boolean = false
) : Serializable {

    constructor(text: String, attention: Boolean = false) : this(StringValue.ByValue(text), attention)

    constructor(textResId: Int, attention: Boolean = false) :
            this(StringValue.ByResId(textResId), attention)
}
