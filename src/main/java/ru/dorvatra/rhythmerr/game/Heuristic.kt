/*
 * Defines a closed, serializable family of heuristics; its single case holds a float target.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

sealed class Heuristic : Serializable {
  data class PracticeSinglePosition(val target: Float) : Heuristic()
}
