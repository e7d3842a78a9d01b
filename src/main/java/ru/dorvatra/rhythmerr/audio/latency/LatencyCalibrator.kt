/*
 * Measures round-trip audio latency: the user taps, each accepted tap triggers a beep, and the
 * microphone detector times the gap between the tap sound and the beep. makeLatencyMeasure records
 * how late the touch was handled and starts the beep. AudioEventProcessor pairs a TAP event with
 * the BEEP that follows it and passes the corrected gap to addLatencyMeasure, which updates
 * avgLatencyMs. init must run before measuring, and readObject rebuilds the transient audio
 * objects after deserialization.
 */
package ru.dorvatra.rhythmerr.audio.latency

import android.os.SystemClock
import android.util.Log
import java.io.ObjectInputStream
import java.io.Serializable
import kotlin.jvm.Transient
import kotlin.math.pow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.AudioEngine
import ru.dorvatra.rhythmerr.audio.MusicParams
import ru.dorvatra.rhythmerr.audio.PlaySoundTask
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.audio.SequencerTask
import ru.dorvatra.rhythmerr.audio.Sound
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener
import ru.dorvatra.rhythmerr.audio.recognition.Event
import ru.dorvatra.rhythmerr.audio.recognition.EventType
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.Category

class LatencyCalibrator(
    private val successMeasureListener: suspend () -> Unit
) : Serializable, KoinComponent {
    companion object : KoinComponent {
        val TIME_FRAME_MS = 900L // Max latency, time frame to accept a measure after a tap

        /**
         * Counts as calibrated only when a positive latency is stored and the stored calibration
         * version code is at least the compatible minimum, so results from older calibrations
         * count as absent.
         */
        fun isLatencyCalibrated(): Boolean {
            return with(get<Preferences>()) {
                soundLatencyCalibrationVersionCode >= MIN_COMPATIBLE_LATENCY_CALIBRATION_VERSION_CODE &&
                        soundLatencyMs > 0
            }
        }

        fun calibrationFinished(latencyMs: Long, calibrationMethod: String) {
            with(Application.instance) {
                preferences.soundLatencyMs = latencyMs
                tracker.setMetric("Measured latency, ms", latencyMs)
                tracker.setSuperProperty("Latency calibration method", calibrationMethod)
                tracker.trackEvent(Category.ACTIVATION, "Calibration finished")
            }

        }

        private const val TAG = "LatencyCalibrator"

        private const val MIN_TAP_GAP = 700L // Min time between two taps
        val MIN_MEASURE_COUNT = 11

        private const val MIN_COMPATIBLE_LATENCY_CALIBRATION_VERSION_CODE = 1607210000L
    }

    /**
     * Accepted measures in arrival order; calcAvgLatencyMsMinSqr rescans all of them on every new
     * measure.
     */
    private val latencyMeasurements = mutableListOf<Long>()

    /**
     * One counter per millisecond below TIME_FRAME_MS, so only latencies from 1 to 899 ms can be
     * indexed.
     */
    private val latencyHisto = IntArray(TIME_FRAME_MS.toInt())

    private @Transient var audioEngine: AudioEngine? = null

    private @Transient lateinit var beepTask: PlaySoundTask

    private @Transient lateinit var soundBufferedTask: SequencerTask

    private @Transient lateinit var eventDetector: MicrophoneEventsDetector

    private @Transient var hint: CalibrationJitHint? = null

    private @Transient var lastEvent: Event? = null

    private @Transient lateinit var scopes: CoroutineScopes

    private var latencyMeasureActionUptimeMs: Long = 0
    private var previousTapUptime: Long = 0

    private var tapLatencyTimeMs: Long = 0
    private var soundScheduledTimeMs: Long = 0
    private var bufferWriteToOpenSLDelayMs: Long = 0

    @Synchronized fun init() {
        initTransient()
    }

    /**
     * Builds the engine, detector and tasks only while audioEngine is null, so repeated init calls
     * keep the same detector and a call after release builds fresh ones; scopes is fetched on
     * every call.
     */
    private fun initTransient() {
        if (audioEngine == null) {
            audioEngine = get()
            eventDetector = NeuralMicrophoneEventsDetector(AudioEventProcessor())
            beepTask = PlaySoundTask(Sound.BEEP, 1f)

            // Scheduled right after the beep; it stores how long after the previous beep() stamp
            // the sequencer reached it, a value used only in the log.
            soundBufferedTask = RunnableSequencerTask {
                bufferWriteToOpenSLDelayMs = time() - soundScheduledTimeMs
            }
            eventDetector.init()
        }

        scopes = get()
    }

    @Synchronized fun release() {
        eventDetector.release()
        audioEngine = null
    }

    /**
     * Compares each tap with the previous tap, rejected taps included: taps at 1000, 1500 and 2100
     * ms are all refused after the first, since each gap is at most 700 ms. beep runs outside the
     * lock because it suspends.
     */
    suspend fun makeLatencyMeasure(eventTime: Long) {
        if (synchronized(this) {
                if (eventTime - previousTapUptime > MIN_TAP_GAP) {
                    val now = time()
                    // Delay between the touch event and its handling here; it is later subtracted
                    // from the gap the microphone measures.
                    tapLatencyTimeMs = now - eventTime
                    latencyMeasureActionUptimeMs = now
                    true
                } else {
                    hint = CalibrationJitHint.NOT_SO_FAST
                    latencyMeasureActionUptimeMs = 0
                    false
                }.also {
                    previousTapUptime = eventTime
                }
            }) beep()
    }

    fun isAudioCaptureActive() = eventDetector.isAudioCaptureActive()

    @get:Synchronized var avgLatencyMs: Long = 0
        private set

    val measurementsCount get() = latencyMeasurements.size

    val targetMeasureCount get() = MIN_MEASURE_COUNT

    val jitHintId get() = hint?.stringId ?: R.string.empty


    @Synchronized private fun addLatencyMeasure(latencyMs: Long) {
        val now = time()
        // A measure is accepted only within TIME_FRAME_MS of the last accepted tap. A rejected tap
        // or an accepted measure sets latencyMeasureActionUptimeMs to 0, which closes this window.
        if (latencyMeasureActionUptimeMs > now - TIME_FRAME_MS && latencyMs > 0) {
            if (latencyMs < latencyHisto.size) {
                latencyHisto[latencyMs.toInt()]++
                latencyMeasurements += latencyMs
                avgLatencyMs = calcAvgLatencyMsMinSqr()
                scopes.ui.launch { successMeasureListener() }

                //Prevent adding second measure without a tap
                latencyMeasureActionUptimeMs = 0
            }
        }
    }

    @Synchronized fun isHaveEnoughMeasures(): Boolean {
        return measurementsCount >= targetMeasureCount
    }

    /**
     * Returns the stored measure with the smallest sum of squared distances to all measures, so
     * one outlier cannot become the result: for 100, 110 and 300 the sums are 40100, 36200 and
     * 76100, giving 110. Ties keep the earlier value. The list must not be empty, which holds
     * because it is called only after an add.
     */
    private fun calcAvgLatencyMsMinSqr(): Long {
        var minSqr = Double.POSITIVE_INFINITY
        var bestLatency = latencyMeasurements[0]
        for (i in latencyMeasurements) {
            var sqr = 0.0
            for (j in latencyMeasurements.indices) {
                sqr += (i - latencyMeasurements[j]).toDouble().pow(2.0)
            }
            if (sqr < minSqr) {
                minSqr = sqr
                bestLatency = i
            }
        }
        return bestLatency
    }

    private suspend fun beep() {
        with(audioEngine) {
            this?.sequencer?.apply {
                runSession(MusicParams()) {
                    schedule(0, 0f, beepTask)
                    schedule(0, 0f, soundBufferedTask)
                }
            }
        }
        // Set after runSession returns; when audioEngine is null nothing is scheduled, but this
        // stamp still updates.
        soundScheduledTimeMs = time()
    }

    private fun time(): Long {
        return SystemClock.uptimeMillis()
    }

    /**
     * Pairs consecutive detector events. Two events of the same type in a row mean one sound went
     * unheard: two TAPs point to a beep that was too quiet, two BEEPs to a tap that was too soft.
     */
    private inner class AudioEventProcessor : AudioEventListener {
        override fun onEventDetected(event: Event) {
            lastEvent?.eventType?.apply {
                if (this == event.eventType) {
                    hint = if (event.eventType == EventType.TAP) CalibrationJitHint.INCREASE_VOLUME
                    else CalibrationJitHint.TAP_HARDER
                } else if (event.eventType == EventType.BEEP && lastEvent!!.eventType == EventType.TAP) {
                    // Sample gap from tap to beep, converted to ms, minus the touch-handling
                    // delay: a 200 ms gap with a 15 ms delay gives 185 ms.
                    val latencySamples = event.startSample - lastEvent!!.startSample
                    val latencyMs = eventDetector.samplesToMs(latencySamples) - tapLatencyTimeMs

                    Log.d(TAG, String.format("Detected tap latency %d ms (%d samples, tap event processed with %dms delay, buffer write delay %dms)",
                            latencyMs,
                            latencySamples,
                            tapLatencyTimeMs,
                            bufferWriteToOpenSLDelayMs))
                    addLatencyMeasure(latencyMs)
                }
            }

            // Every event becomes the reference for the next one, including events that produced a
            // hint or a measure.
            lastEvent = event
        }
    }

    /**
     * Restores the serialized fields, then rebuilds the transient objects, since audioEngine is
     * null after deserialization.
     */
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        initTransient()
    }
}
