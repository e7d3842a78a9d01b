/*
 * Source of patterns that exposes the current and the next pattern, with calls to advance or to
 * repeat.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.rhythm.Pattern

interface PatternQueue {
  val nextPattern: Pattern?
  val currentPattern: Pattern?
  fun moveToNextPattern()
  fun shouldRepeatPattern()
}
