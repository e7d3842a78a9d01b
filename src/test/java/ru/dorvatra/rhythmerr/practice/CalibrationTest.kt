/*
 * Checks latency calibration against a microphone replaced through ShadowAudioRecord, whose reads
 * drain the `heard` queue and fill the rest with a looping noise buffer. Each read bumps `reads`,
 * so the test can tell when the detector has taken in the sound it queued. Calibration first asks
 * for the RECORD_AUDIO permission if it has not been granted. Once granted, each tap is followed
 * by a queued tap-and-beep sound, and the saved latency must come out near the 150 ms gap between
 * them. The real wall clock bounds each wait, while the Robolectric uptime clock only moves when
 * the test pumps it.
 */
package ru.dorvatra.rhythmerr.practice

import android.Manifest
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.recognition.nn.sound
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.LatencyCalibrationState
import ru.dorvatra.rhythmerr.game.PracticeTestSupport
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.StartExerciseState
import ru.dorvatra.rhythmerr.game.click
import ru.dorvatra.rhythmerr.game.playToExercise
import ru.dorvatra.rhythmerr.game.pumpUntil
import ru.dorvatra.rhythmerr.game.startMain
import ru.dorvatra.rhythmerr.game.text
import ru.dorvatra.rhythmerr.game.visible

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    /** The microphone: room noise in real time, and the queued sounds as they come. */
    private val heard = LinkedBlockingQueue<Short>()

    /** Reads of the microphone so far; the detector works through each read before the next. */
    private val reads = AtomicInteger()

    /**
     * Installs the microphone source for every AudioRecord the app opens during this test. It
     * stays installed until tearDown clears it.
     */
    init {
        val noise = sound(0.01)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // With nothing queued, a read takes 10 ms of real time, so a detector reading
                    // in a loop does not spin.
                    if (heard.isEmpty()) Thread.sleep(10)
                    // The lock is the same one the tap loop holds while queuing a sound, so a read
                    // never gets half a sound mixed with noise. Missing shorts come from noise at
                    // index i, and i restarts at 0 on every read. For example, a 4-short read with
                    // one short queued gives that short, then noise[1], noise[2] and noise[3].
                    synchronized(heard) { for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = heard.poll() ?: noise[i % noise.size] }
                    // Counted only after the buffer is filled, so a rise in `reads` means the
                    // whole read has been delivered.
                    reads.incrementAndGet()
                    return sizeInShorts
                }
            }
        }
    }

    /**
     * The source provider is held in static shadow state, so it is cleared here or it would
     * outlive the test.
     */
    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /** Real time passes for the microphone until [heard], the clock stands. */
    private fun whileTheClockStands(heard: () -> Boolean) {
        // The deadline uses System.currentTimeMillis, a real clock, rather than SystemClock, which
        // this loop never advances. A microphone that stops being read therefore fails after 5 s
        // instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (!heard()) {
            check(System.currentTimeMillis() < end) { "the microphone is not read" }
            Thread.sleep(10)
        }
    }

    /**
     * Opens MainActivity on the calibration intent and returns the activity.
     */
    private fun calibrate() = startMain(Intents.calibrateAudioLatency(Application.context)).get()

    @Test
    fun withoutTheMicrophoneCalibrationAsksForIt() {
        val activity = calibrate()
        // No permission has been granted yet, so the screen has to explain why the microphone is
        // needed.
        pumpUntil(screen = activity) { activity.visible(R.id.mainAction) }
        assertEquals(activity.getString(R.string.calibration_audio_record_permission_explain), activity.text(R.id.userMessage))
        activity.click(R.id.mainAction)
        // The grant comes after the click, and calibration must still go on to its screen with a
        // continue button.
        shadowOf(Application.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pumpUntil(screen = activity) { state is LatencyCalibrationState && activity.visible(R.id.continueButton) }
    }

    @Test
    fun tapsAgainstTheBeepMeasureTheLatency() {
        // Marks the pre-test as finished, so starting the app does not go through it first.
        Application.instance.preferences.preTestHasFinished = true
        shadowOf(Application.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = calibrate()
        activity.playToExercise { activity.visible(R.id.tapPad) }
        // no leaving before the device is calibrated
        activity.onNavigateUp()
        // Trying to leave mid-calibration must show this warning and keep the state unchanged.
        val warning = activity.getString(R.string.calibrate_prevent_interruption)
        pumpUntil(screen = activity) { activity.text(R.id.userMessage) == warning }
        assertTrue(state is LatencyCalibrationState)
        val continueText = activity.getString(R.string.action_continue)
        var taps = 0
        // The main action appears once calibration has a result. The 30-tap cap ends the loop if
        // no result ever comes.
        while (!activity.visible(R.id.mainAction) && taps < 30) {
            PracticeTestSupport.tap(activity)
            // the tap, then the beep it starts 150 ms later, heard whole (no noise read in between) while the clock stands
            val tapAndBeep = sound(0.6, taps = listOf(0.05), beeps = listOf(0.2))
            synchronized(heard) { tapAndBeep.forEach { heard.add(it) } }
            // Waits until the sound has left the queue.
            whileTheClockStands { heard.isEmpty() }
            val read = reads.get()
            // Two more reads are needed because the read that took the last samples may not have
            // been counted yet when `read` was taken. The detector finishes each read before the
            // next, so the second read means the sound has been processed.
            whileTheClockStands { reads.get() >= read + 2 }
            val until = SystemClock.uptimeMillis() + 750
            // Moves uptime on by 750 ms to space the taps apart.
            pumpUntil { SystemClock.uptimeMillis() >= until }
            taps++
        }
        pumpUntil(screen = activity) { activity.visible(R.id.mainAction) && activity.text(R.id.mainAction) == continueText }
        val latency = Application.instance.preferences.soundLatencyMs
        // Inclusive range: a result of 120 or 150 passes, and 151 fails.
        assertTrue("latency $latency", latency in 120..150)
        activity.click(R.id.mainAction)
        // Continuing after calibration opens the exercise start.
        pumpUntil(screen = activity) { state is StartExerciseState }
    }
}
