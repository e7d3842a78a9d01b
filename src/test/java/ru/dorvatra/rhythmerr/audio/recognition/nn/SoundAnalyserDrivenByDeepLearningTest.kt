/*
 * Synthesises test audio of quiet noise with taps and beeps, and feeds it to the deep-learning
 * detector one sample at a time. One test checks the shipped model: silence yields nothing, and a
 * tap yields one TAP event at the right sample. Another records the frames passed to the
 * classifier to see where they start. The last checks the mapping between event types and network
 * outputs.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetectorFactory
import ru.dorvatra.rhythmerr.audio.recognition.Event
import ru.dorvatra.rhythmerr.audio.recognition.EventType
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * The sample rate for generated sound, also used by RecognitionProgramsTest.
 */
const val RATE = 44100

/** Quiet room noise with taps (a decaying click over a 200 Hz thump) and 1 kHz beeps at the given seconds. */
fun sound(seconds: Double, taps: List<Double> = listOf(), beeps: List<Double> = listOf()): ShortArray {
    // A fixed seed makes every call with the same arguments return the same samples.
    val random = Random(1)
    val x = DoubleArray((seconds * RATE).toInt()) { random.nextGaussian() * 0.003 }
    // A tap adds 3000 samples (about 68 ms), so each tap time must leave that much room before the
    // end of the sound.
    for (at in taps) for (i in 0 until 3000) {
        val t = i / RATE.toDouble()
        x[(at * RATE).toInt() + i] += 0.3 * (0.6 * random.nextGaussian() * exp(-t / 0.006) + sin(2 * PI * 200 * t) * exp(-t / 0.015))
    }
    // A beep lasts 4410 samples (0.1 s) and fades in over the first 88 samples (about 2 ms).
    for (at in beeps) for (i in 0 until 4410) x[(at * RATE).toInt() + i] += 0.5 * sin(2 * PI * 1000 * i / RATE) * minOf(1.0, i / 88.0)
    // Values are clipped to [-1, 1] before scaling to 16-bit, so loud overlaps do not wrap around.
    return ShortArray(x.size) { (x[it].coerceIn(-1.0, 1.0) * 32767).toInt().toShort() }
}

class SoundAnalyserDrivenByDeepLearningTest {

    @Test
    fun shippedModelReportsATapAndNothingInQuiet() {
        val events = mutableListOf<Event>()
        // The same detector is fed twice; its sample count carries over, so the tap at 0.5 s of
        // the second second lands at sample 1.5 × RATE.
        val detector = AudioEventDetectorFactory.DEEP_LEARNING.create(RATE) { events.add(it) }
        sound(1.0).forEach(detector::processSample)
        assertEquals(listOf<Event>(), events)
        sound(1.0, taps = listOf(0.5)).forEach(detector::processSample)
        assertEquals(EventType.TAP, events.single().eventType)
        // 0.005 × RATE is about 220 samples of allowed offset.
        assertTrue(abs(events.single().startSample - 1.5 * RATE) < 0.005 * RATE)
    }

    @Test
    fun framesStartJustBeforeEachOnsetAfterAQuietGap() {
        val frames = mutableListOf<Pair<Double, ShortArray>>()
        // Frames are cloned because the detector may reuse its buffer; returning null reports no
        // event.
        val detector = SoundAnalyserDrivenByDeepLearning(RATE, null) { frame, time -> frames.add(time to frame.clone()); null }
        // the second tap comes while the first still sounds: no point of its own
        sound(1.5, taps = listOf(0.3, 0.31, 0.9)).forEach(detector::processSample)
        // the points before 0.2 s come while the ambient level settles
        val late = frames.filter { it.first > 0.2 }
        assertEquals(listOf(0.3, 0.9), late.map { Math.round(it.first * 100) / 100.0 })
        for ((_, frame) in late) {
            // The quiet first 500 samples and loud samples after 512 show each frame starts just
            // before its onset.
            assertTrue(frame.take(500).all { abs(it.toInt()) < 500 } && frame.drop(512).take(200).any { abs(it.toInt()) > 3000 })
        }
    }

    @Test
    fun strongestOutputOverHalfNamesTheType() {
        // 0.5 is the strongest output but not over half, so NOISE; with 0.6 and 0.9 the second
        // output wins and means BEEP.
        assertEquals(EventType.NOISE, Conversions.eventTypeFromNnOutput(doubleArrayOf(0.4, 0.5)))
        assertEquals(EventType.BEEP, Conversions.eventTypeFromNnOutput(doubleArrayOf(0.6, 0.9)))
        assertEquals(listOf(0.0, 0.0), Conversions.nnOutputForEventType(EventType.NOISE).toList())
    }
}
