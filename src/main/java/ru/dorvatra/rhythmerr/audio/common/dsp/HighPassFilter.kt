/*
 * High-pass filter whose output tracks changes between input samples; alpha = rc/(rc+dt) comes
 * from the cutoff and sample rate.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator

class HighPassFilter private constructor(
    private val alpha: Double
) : Filter() {
    constructor(freq: Double, sampleRate: Int) : this(calcAlpha(freq, sampleRate))

    companion object {
        private fun calcAlpha(freq: Double, sampleRate: Int): Double {
            val sampleRateCalculator = SampleRateCalculator(sampleRate)
            val rc = sampleRateCalculator.rc(freq)
            val dt = sampleRateCalculator.dt()
            return rc / (rc + dt)
        }
    }

    private var prevSample = 0.0
    override fun apply(sample: Double): Double {
        // Reads lastPassedValue before push updates it, so it holds the previous output; a
        // constant input leaves only alpha times that output.
        val filteredValue = alpha * (lastPassedValue + sample - prevSample)
        prevSample = sample
        return filteredValue
    }
}
