/*
 * Exponential-smoothing low-pass filter: each output moves from the previous output toward the new
 * sample by the fraction alpha = dt/(rc+dt), derived from the cutoff and sample rate.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator

class LowPassFilter private constructor(
    private val alpha: Double
) : Filter() {
    constructor(freq: Double, sampleRate: Int) : this(calcAlpha(freq, sampleRate))

    companion object {
        private fun calcAlpha(freq: Double, sampleRate: Int): Double {
            val sampleRateCalculator = SampleRateCalculator(sampleRate)
            val rc = sampleRateCalculator.rc(freq)
            val dt = sampleRateCalculator.dt()
            return dt / (rc + dt)
        }
    }

    override fun apply(sample: Double): Double {
        // E.g. alpha 0.1, previous output 0 and sample 1 give 0.1.
        return lastPassedValue + alpha * (sample - lastPassedValue)
    }
}
