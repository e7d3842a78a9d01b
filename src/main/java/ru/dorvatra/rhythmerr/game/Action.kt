/*
 * Pairs an integer id with a suspending block; the class is Serializable.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

class Action (
    val id: Int,
    val block: suspend () -> Unit
) : Serializable
