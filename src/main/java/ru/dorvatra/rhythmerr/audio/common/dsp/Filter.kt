/*
 * Base for single-sample filters: push runs the subclass's apply, then records the passed output
 * and the removed part, sample minus output.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

abstract class Filter {
    var lastFilteredOutValue: Double = 0.0
        private set
    var lastPassedValue: Double = 0.0
        private set

    protected abstract fun apply(sample: Double): Double

    fun push(sample: Double): Double {
        val passedValue = apply(sample)
        lastPassedValue = passedValue
        lastFilteredOutValue = sample - passedValue
        return passedValue
    }
}
