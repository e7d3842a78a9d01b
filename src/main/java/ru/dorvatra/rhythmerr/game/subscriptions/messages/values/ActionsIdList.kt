/*
 * Serializable wrapper holding a list of action ids, empty by default.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

data class ActionsIdList(
    val items: List<Int> = listOf(),
) : Serializable
