// Stand-in for MWEngine's SequencerController (nl.igorski.lib.audio.nativeaudio): keeps the
// sequencer's play state, tempo, bar length, sync marker and playhead, which the MWEngine
// stand-in's clock thread advances.
package nl.igorski.lib.audio.nativeaudio

import kotlin.math.min
import kotlin.math.roundToInt
import nl.igorski.lib.audio.MWEngine

class SequencerController internal constructor() {
    internal var sampleRate = 48000

    private var playing = false
    private var locked = false
    private var stepsPerBar = 16
    private var syncMarker = -1

    /** Playhead in samples since the last rewind. */
    private var position = 0.0
    private var lastStep = -1

    /** Bar length in samples; a bar holds as many beats as the time signature, at the tempo. */
    @Volatile
    var samplesPerBar = 0
        private set

    @Synchronized
    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /** While locked the sequencer is not processed, so the playhead stands still. */
    @Synchronized
    fun lock() {
        locked = true
    }

    @Synchronized
    fun unlock() {
        locked = false
    }

    @Synchronized
    fun rewind() {
        position = 0.0
        lastStep = -1
    }

    /** The sync notification is sent once, when the playhead reaches [samplePosition]. */
    @Synchronized
    fun setSyncCallbackMarker(samplePosition: Int) {
        syncMarker = samplePosition
    }

    @Synchronized
    fun updateStepsPerBar(steps: Int) {
        stepsPerBar = steps
    }

    @Synchronized
    fun setTempoNow(tempo: Int, timeSigBeatAmount: Int, timeSigBeatUnit: Int) {
        samplesPerBar = (sampleRate * 60.0 * timeSigBeatAmount / tempo).roundToInt()
    }

    /**
     * Moves the playhead on by [elapsedNanos] of real time, then tells the observer (outside the
     * lock, as it may call back in) of a new step, its number in the high 16 bits and no extra
     * latency in the low ones, and of a reached sync marker. Returns how long to wait for the
     * next step or the marker, at most [maxWaitNanos].
     */
    internal fun advance(elapsedNanos: Long, maxWaitNanos: Long, observer: MWEngine.IObserver): Long {
        var newStep = -1
        var markerReached = false
        var wait = maxWaitNanos
        synchronized(this) {
            if (playing && !locked && samplesPerBar > 0 && stepsPerBar > 0) {
                position += elapsedNanos * sampleRate / 1e9
                val samplesPerStep = samplesPerBar.toDouble() / stepsPerBar
                // The step keeps counting past the bar here; MWEngine's sequencer loops back
                // within its range.
                val step = (position / samplesPerStep).toInt()
                if (step != lastStep) {
                    lastStep = step
                    newStep = step
                }
                if (syncMarker >= 0 && position >= syncMarker) {
                    syncMarker = -1
                    markerReached = true
                }
                var samplesToWait = (step + 1) * samplesPerStep - position
                if (syncMarker >= 0) samplesToWait = min(samplesToWait, syncMarker - position)
                wait = min(wait, (samplesToWait * 1e9 / sampleRate).toLong().coerceAtLeast(100_000))
            }
        }
        if (newStep >= 0) {
            observer.handleNotification(Notifications.ids.SEQUENCER_POSITION_UPDATED.ordinal, newStep shl 16)
        }
        if (markerReached) {
            observer.handleNotification(Notifications.ids.SYNC_CALLBACK_POSITION_REACHED.ordinal)
        }
        return wait
    }
}
