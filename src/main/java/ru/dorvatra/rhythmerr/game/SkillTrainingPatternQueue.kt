/*
 * Supplies the pattern sequence for skill training. Current and next patterns are chosen lazily
 * from the skill level tracker and cached until moveToNextPattern advances. The next pattern
 * repeats the current one while the tracker keeps focus on it, or when shouldRepeatPattern or
 * shouldRetryPattern pins it. A counter of consecutive repeats stops focus-based repeats and
 * retries once it reaches MAX_CONTINUOUS_REPEAT_COUNT.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

import ru.dorvatra.rhythmerr.rhythm.Pattern

class SkillTrainingPatternQueue(
    private val skillLevelTracker: PatternSkillLevelTracker
) : Serializable, PatternQueue {

    companion object {
        // Upper limit of consecutive repetitions of the same pattern
        const val MAX_CONTINUOUS_REPEAT_COUNT = 6
    }

    /**
     * Chosen on first read and cached until moveToNextPattern replaces it.
     */
    override val currentPattern: Pattern? get() {
        if (definedCurrentPattern == null) {
            definedCurrentPattern = skillLevelTracker.chooseNextPattern()
        }
        return definedCurrentPattern
    }

    override val nextPattern: Pattern? get() {
        if (definedNextPattern == null) {
            val currentPattern = currentPattern
            // Repeat while the tracker keeps focus, but only below the cap; with a retry count of
            // 6, a new pattern is chosen even if focus remains.
            definedNextPattern = if (currentPattern != null
                && skillLevelTracker.isKeepFocusOnPattern(currentPattern)
                && currentPatternRetryCount < MAX_CONTINUOUS_REPEAT_COUNT) {
                currentPattern
            } else {
                skillLevelTracker.chooseNextPattern()
            }
        }

        return definedNextPattern
    }

    var isRetry = false
        private set

    private var definedCurrentPattern: Pattern? = null
    private var definedNextPattern: Pattern? = null
    private var currentPatternRetryCount = 0

    private var willRetry = false

    /**
     * Pins the next pattern to the current one unless a next pattern was already chosen; no repeat
     * cap is checked here.
     */
    override fun shouldRepeatPattern() {
        if (definedNextPattern == null) {
            definedNextPattern = currentPattern
        }
    }

    fun shouldRetryPattern() {
        // Allowed only while the next pattern is still open or already equals the current one and
        // the cap is not reached; willRetry then makes the following move flag the repeat as a
        // retry.
        if ((definedNextPattern == null || definedNextPattern === currentPattern)
            && currentPatternRetryCount < MAX_CONTINUOUS_REPEAT_COUNT) {
            definedNextPattern = currentPattern
            willRetry = true
        }
    }

    override fun moveToNextPattern() {
        // Does nothing while no current pattern has been defined, e.g. before currentPattern is
        // first read.
        definedCurrentPattern?.let {
            val nextPattern = nextPattern
            // An identity match means a repeat, so the current pattern stays and only the counter
            // grows.
            if (nextPattern === currentPattern) {
                isRetry = willRetry
                // Every repeat counts toward the limit; plain repeats from shouldRepeatPattern
                // leave isRetry false.
                ++currentPatternRetryCount
            } else {
                definedCurrentPattern = nextPattern
                currentPatternRetryCount = 0
                isRetry = false
            }
            // Clearing the cached next pattern and the retry flag makes the next read of
            // nextPattern decide afresh.
            definedNextPattern = null
            willRetry = false
        }
    }
}
