/*
 * Scales each sample by a fixed factor; the rest counts as filtered out.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

class Gain(private val gain: Double) : Filter() {
    override fun apply(sample: Double): Double = sample * gain
}
