/*
 * Drives a sequencer controller for one sound session: it sets the tempo, steps per bar and
 * latency correction, queues each sound as a sampled event, then starts playback along with a
 * watchdog. Each updateCurrentPosition call launches a PositionUpdater.update on the audio scope.
 * That update moves the session time controller and fetches the session tasks that fall between
 * the last processed music time and the current one, then runs them on the main scope.
 * onSequenceFinished gathers the remaining tasks, finishes the session, stops and resets, and then
 * runs those tasks. State changes go through locker.withLock, and these calls are nested inside
 * each other.
 */
package ru.dorvatra.rhythmerr.audio.mw

import android.os.SystemClock
import android.util.Log
import com.prilevia.tools.VersionDetector
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.igorski.lib.audio.nativeaudio.BaseAudioEvent
import nl.igorski.lib.audio.nativeaudio.SampledInstrument
import nl.igorski.lib.audio.nativeaudio.SequencerController
import org.koin.core.component.get
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.audio.PlaySoundTask
import ru.dorvatra.rhythmerr.audio.Sequencer
import ru.dorvatra.rhythmerr.audio.common.AudioMath
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.EventTracker

class MwSequencer(
    private val sequencerController: SequencerController,
    bufferSize: Int,
    sampleRate: Int
) :
    Sequencer() {

    companion object {
        /**
         * Small offset added to the current music time so the fetch window reaches just past it.
         * Negated, it becomes the window start after time goes backwards, so that time 0 lies
         * inside the next window.
         */
        val musicTimeSearchDelta = 0.000001
    }

    private val tracker by inject<EventTracker>()
    /**
     * Read once at construction. A value of zero or less counts as unmeasured and makes
     * updateLatencyCorrection fall back to the buffer estimate.
     */
    private val measuredLatency: Long = get<Preferences>().soundLatencyMs

    private val locker = SequencerControllerLocker(sequencerController, audioScope)

    private val instrument = SampledInstrument()

    private val sampleHolder = SoundSampleHolder(instrument)

    private val events = arrayListOf<BaseAudioEvent>()

    var minLatencyMs: Long = 0
        private set

    /**
     * Buffer length in whole milliseconds, truncated by integer division: 512 samples at 48000 Hz
     * gives 10.
     */
    val bufferDuration: Int = bufferSize * 1000 / sampleRate

    private var positionUpdater: PositionUpdater = PositionUpdater()

    init {
        instrument.volume = 1f

        updateLatencyCorrection()
    }


    private var active = false

    private var watchdog: Job? = null

    /**
     * rewind replaces this object, which resets lastProcessedMusicTime to negative infinity and
     * the update timestamp to 0.
     */
    private inner class PositionUpdater {
        var lastPositionUpdateUptimeMs: Long = 0
            private set
        var lastProcessedMusicTime = Double.NEGATIVE_INFINITY
            private set

        /**
         * Captured when the updater is created; later calls always update this same controller.
         */
        val timeControllerToUpdate = sessionTimeController

        fun update(currentStep: Int, latencyDeltaMs: Long) {
            lastPositionUpdateUptimeMs = SystemClock.uptimeMillis()
            timeControllerToUpdate.setPosition(currentStep, latencyDeltaMs)

            val actualMusicTime = timeControllerToUpdate.getMusicTime() + musicTimeSearchDelta

            // Music time went backwards, so search for tasks from the beginning again
            if (lastProcessedMusicTime > actualMusicTime) {
                lastProcessedMusicTime = -musicTimeSearchDelta
            }

            // Tasks are removed from the session as they are fetched, so later windows do not
            // return them again. They run on the main scope without this method waiting for them.
            val tasks =
                session.fetchAndRemoveTasks(lastProcessedMusicTime, actualMusicTime)
            mainScope.launch {
                runTasks(tasks)
            }
            lastProcessedMusicTime = actualMusicTime
        }
    }

    private fun setActive(active: Boolean) {
        this.active = active
        sequencerController.setPlaying(active)
    }

    override suspend fun scheduleSessionSoundsAndStart() {
        locker.withLock("Run sound session") {
            updateEngineParams()
            rewind()
            super.scheduleSessionSoundsAndStart()

            // Places the marker at the end of the last measure: 4 measures of 88200 samples each
            // puts it at 352800.
            sequencerController.setSyncCallbackMarker(sequencerController.samplesPerBar * session.measureCount)
            start()
        }
    }

    private suspend fun updateEngineParams() {
        updateLatencyCorrection()

        locker.withLock("Update engine params") {
            sequencerController.updateStepsPerBar(sessionTimeController.measureSteps)
            val ts = timeSignature
            sequencerController.setTempoNow(tempoBpm, ts.beats(), ts.noteValue())
        }
    }

    private fun updateLatencyCorrection() {
        // With no measured latency and a 10 ms buffer, this gives 20 ms.
        minLatencyMs = if (measuredLatency > 0) measuredLatency else 2 * bufferDuration.toLong()
        tracker.setSuperProperty("Estimated latency, ms", minLatencyMs)
    }

    /**
     * Acts only when inactive, so a repeated start does not launch a second watchdog.
     */
    private suspend fun start() = locker.withLock("Sequencer start") {
        if (!active) {
            setActive(true)
            watchdog = runWatchdog()
            if (VersionDetector.isDebugVersion())
                Log.d("Rhythmerr-DEBUG", "MwEngine: Watchdog started")
        }
    }

    override suspend fun stopAndReset() {
        // Cancelled before taking the lock, so the watchdog loop can stop even while the lock is
        // busy.
        watchdog?.cancel()

        locker.withLock("Stop and reset") {
            if (active) {
                setActive(false)
                reset()
            }
        }
        super.stopAndReset()
    }

    private suspend fun reset() = locker.withLock("Reset") {
        // Each event is marked deletable before the list drops it, and then the instrument's own
        // events are cleared.
        events.forEach { it.setDeletable(true) }
        events.clear()

        instrument.clearEvents()
    }


    private suspend fun rewind() = locker.withLock("Rewind") {
        sequencerController.rewind()
        positionUpdater = PositionUpdater()

        // The position restarts at step 0, shifted by the minimum latency.
        sessionTimeController.setPosition(0, minLatencyMs)
    }

    /**
     * Returns latency, mostly due to audio system in milliseconds
     */
    fun getLatencyMs(deltaMs: Int): Long = minLatencyMs + deltaMs

    /**
     * The event is positioned by measure, steps per measure and music-time step. Its volume is
     * mapped from linear to logarithmic, and it is kept in events so reset can release it.
     */
    override fun scheduleSound(measure: Int, position: Float, soundTask: PlaySoundTask) {
        val sound = sampleHolder.getSampleForSound(soundTask.sound)
        sound.positionEvent(
            measure,
            sessionTimeController.measureSteps,
            sessionTimeController.getMusicTimePosition(position)
        )
        sound.volume = AudioMath.linearVolumeToLog(soundTask.volume).toFloat()
        sound.addToSequencer()
        events.add(sound)
    }

    internal fun onSequenceFinished() {
        val session = this.session
        // Blocks the calling thread until the block finishes. The tasks are gathered before
        // finish() and stopAndReset() and are run only after both.
        runBlocking(audioScope.coroutineContext) {
            if (!isAlive) return@runBlocking

            val tasks = session.tasks.values + session.finishTasks

            session.finish()

            stopAndReset()

            runTasks(tasks)
        }
    }

    internal fun updateCurrentPosition(position: Int, latency: Int) {
        val startOfProcessingMs = SystemClock.uptimeMillis()

        jobs.add(audioScope.launch {
            if (!isAlive) return@launch
            positionUpdater.update(
                position,
                getLatencyMs(latency) - (SystemClock.uptimeMillis() - startOfProcessingMs)
            )
        })
    }

    /**
     * Reports an error only when a recent update is followed by a stale one. A gap before the
     * first update, or a run of misses, is reported at most once. The loop ends when active turns
     * false or the job is cancelled.
     */
    fun runWatchdog(timeout: Long = 1000): Job {
        return audioScope.launch {
            var wasAlive = false
            while (active) {
                val positionUpdatedRecently =
                    positionUpdater.lastPositionUpdateUptimeMs > SystemClock.uptimeMillis() - timeout

                if (!positionUpdatedRecently && wasAlive) {
                    tracker.trackError("Audio engine position update missed", null)
                }
                wasAlive = positionUpdatedRecently
                delay(timeout)
            }
        }
    }
}
