/*
 * Checks that mixing loud opposite-sign samples stays in signed 16-bit range; -32768 with 32767
 * gives 0.
 */
package ru.dorvatra.rhythmerr.audio.common

import org.junit.Assert.assertEquals
import org.junit.Test

class AudioMathTest {

    @Test
    fun mixesLoudSamplesOfOppositeSignWithinPcm16() {
        assertEquals(-32767, AudioMath.mixSamples(-32768, 32000))
        assertEquals(0, AudioMath.mixSamples(-32768, 32767))
    }
}
