/*
 * Serializable pair of the current and next pattern, either of which may be null.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

import ru.dorvatra.rhythmerr.rhythm.Pattern

data class PatternSequence(
    val current: Pattern?,
    val next: Pattern?,
) : Serializable
