/*
 * Serializable pair of a beat number and a float music time.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

data class MusicPosition(
    val beatNumber: Int,
    val musicTime: Float,
) : Serializable
