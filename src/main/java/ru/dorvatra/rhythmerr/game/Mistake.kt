/*
 * Serializable kinds of player mistake: bad timing and missed beats expose a target through
 * WithTarget, an unexpected beat holds its own time, and a wrong phase holds nothing.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

sealed class Mistake : Serializable {
    interface WithTarget {
        val target: Float
    }

    data class BadTiming(
        override val target: Float,
        val diff: Float,
    ) : Mistake(), WithTarget;

    data class MissedBeat(override val target: Float) : Mistake(), WithTarget;
    data class UnexpectedBeat(val time: Float) : Mistake()
    object WrongPhase : Mistake()
}
