/*
 * Keeps a skill level for each pattern, between -2 and 2 and starting at 0, and uses it to choose
 * what to practise next and to tell when the whole set is mastered. setPatternSet resets every
 * level. passed and failed move a level by one step within the bounds.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable
import ru.dorvatra.rhythmerr.rhythm.Pattern

class PatternSkillLevelTracker : Serializable {
  private var previousSelectedPattern: Pattern? = null

  private val patternSkillLevels: MutableMap<Pattern, SkillLevel> = mutableMapOf()

  fun clear() {
    patternSkillLevels.clear()
  }

  fun setPatternSet(patterns: Iterable<Pattern>) {
    clear()
    patternSkillLevels.putAll(patterns.associateWith { SkillLevel() })
  }

  /**
   * Counts patternProbablyPassed as if its pending pass were already added, so it is excused when
   * one pass remains; for example, level 1 leaves 2-1 = 1.
   */
  fun areGotAllSkills(patternProbablyPassed: Pattern? = null): Boolean {
    patternSkillLevels.forEach { (pattern, skillLevel) ->
      if (!skillLevel.isMaximum() && (pattern != patternProbablyPassed || skillLevel.getRemainingPassCount() > 1)) return false
    }
    return true
  }

  fun chooseNextPattern(): Pattern {
    check(patternSkillLevels.isNotEmpty())

    // Stable sort by ascending level that skips the previous pick; with only one pattern it falls
    // back to the first key, so that pattern repeats.
    return (patternSkillLevels.entries
      .sortedBy { it.value.level }
      .map { it.key }
      .firstOrNull { it != previousSelectedPattern }
      ?: patternSkillLevels.keys.first())
      .also { previousSelectedPattern = it }
  }

  /**
   * Levels -2 and 1 need 4 + 1 = 5 more passes.
   */
  fun remainingPassCount() = patternSkillLevels.values.sumOf { it.getRemainingPassCount() }

  fun passed(pattern: Pattern) {
    getSkillLevelOrStub(pattern).passed()
  }

  fun failed(pattern: Pattern) {
    getSkillLevelOrStub(pattern, true).failed()
  }

  fun isKeepFocusOnPattern(pattern: Pattern): Boolean {
    return getSkillLevelOrStub(pattern).isKeepFocus()
  }

  /**
   * Returns the map's live key view, so it changes with later calls.
   */
  fun getPatternSet(): Set<Pattern> {
    return patternSkillLevels.keys
  }

  /**
   * Only failed registers an unknown pattern; every other caller works on a throwaway level at 0
   * and leaves the map unchanged.
   */
  private fun getSkillLevelOrStub(pattern: Pattern, addIfAbsent: Boolean = false) : SkillLevel {
    return patternSkillLevels[pattern]
      ?:SkillLevel().also {
        if (addIfAbsent)
          patternSkillLevels[pattern] = it
      }
  }

  fun getSkillLevel(pattern: Pattern): Int {
    return getSkillLevelOrStub(pattern).level
  }

  fun markAllDone() {
    patternSkillLevels.values.forEach { it.done() }
  }

  object SkillBounds {
    val initialValue = 0
    val minValue = -2
    val maxValue = 2
  }

  private inner class SkillLevel : Serializable  {
    var level = SkillBounds.initialValue
      private set

    fun passed() {
      if (level < SkillBounds.maxValue)
        level++
    }

    fun failed() {
      if (level > SkillBounds.minValue)
        level--
    }

    /**
     * True only while the level is below its starting value.
     */
    fun isKeepFocus() = level < SkillBounds.initialValue

    fun isMaximum() = (level >= SkillBounds.maxValue)

    fun getRemainingPassCount() = SkillBounds.maxValue - level

    fun done() {
      level = SkillBounds.maxValue
    }

    override fun toString(): String {
      return level.toString()
    }
  }
}
