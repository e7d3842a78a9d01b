/*
 * Serializable progress value paired with the maximum it can reach.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

data class Progress(
    val progress: Int,
    val maxValue: Int,
) : Serializable
