/*
 * Measures a sample stream's level against an adaptive noise floor: each sample is optionally
 * pre-filtered, rectified and smoothed at 80 Hz, then compared with a 1 Hz average of that level
 * scaled by threshold.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

import kotlin.math.abs

class LevelMeasurerWithNoiseThreshold(
    private val inputFilter: Filter?,
    private val threshold: Double,
    sampleRate: Int
) {
    constructor(threshold: Double, sampleRate: Int) : this(null, threshold, sampleRate)

    private val smoothAmpFilter = LowPassFilter(80.0, sampleRate)
    private val ambientLevelFilter = LowPassFilter(1.0, sampleRate)

    var signalLevel: Double = 0.0
        private set
    var thresholdLevel: Double = 0.0
        private set
    var signalNoiseRatio: Double = 0.0
        private set

    fun push(sample: Double): Double {
        val filtered = if (inputFilter != null) inputFilter.push(sample) else sample
        signalLevel = Math.max(smoothAmpFilter.push(abs(filtered)), 0.0)
        // Threshold follows the slowly smoothed ambient level, never dropping below a small floor
        thresholdLevel = Math.max(threshold * Math.max(ambientLevelFilter.push(signalLevel), 0.0), 1e-5)
        // A ratio above 1 means the level exceeds the floor; e.g. level 0.02 against threshold 2
        // times ambient 0.005, which is 0.01, gives 2.
        val signalLevelReturn = signalLevel / thresholdLevel
        signalNoiseRatio = signalLevelReturn
        return signalLevelReturn
    }
}
