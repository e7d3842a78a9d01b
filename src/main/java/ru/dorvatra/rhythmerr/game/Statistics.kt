package ru.dorvatra.rhythmerr.game

import java.io.Serializable

class Statistics : Serializable, Cloneable {
    var passCount: Int = 0
        private set
    var failCount: Int = 0
        private set
    var missCount: Int = 0
        private set

    /**
     * Current streak of passes; any fail resets it to zero.
     */
    var sequentalPassCount: Int = 0
        private set
    var sequentalFailCount: Int = 0
        private set

    var midiNoteCount: Int = 0

    /**
     * Counts a pass and resets the sequential fail count.
     */
    fun passed() {
        passCount++
        sequentalPassCount++
        sequentalFailCount = 0
    }

    /**
     * Counts a fail and resets the sequential pass count.
     */
    fun failed() {
        failCount++
        sequentalFailCount++
        sequentalPassCount = 0
    }

    /**
     * Counts a missed note.
     */
    fun missed() {
        missCount++
    }

    /**
     * Counts passes and fails only; misses are kept apart and never add to the try count.
     */
    fun getTryCount() = passCount + failCount

    /**
     * midiNoteCount is left untouched, so it survives a reset.
     */
    fun reset() {
        passCount = 0
        failCount = 0
        missCount = 0
        sequentalPassCount = 0
        sequentalFailCount = 0
    }

    @Suppress("RedundantOverride")
    public override fun clone(): Statistics {
        // Shallow field copy, enough because every field is a plain Int.
        return super.clone() as Statistics
    }
}
