// Stand-in for the MWEngine audio engine (nl.igorski.lib.audio, the patched variant the app uses):
// it makes no sound, but runs the sequencer clock on a background thread as the real engine's
// render thread does: while playing, the position advances at the set tempo and bar length on the
// uptime clock the app times taps with, and the observer hears of each new step and of the sync
// marker being reached.
package nl.igorski.lib.audio

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import nl.igorski.lib.audio.nativeaudio.SequencerController

class MWEngine(context: Context, private val observer: IObserver, lowLatency: Boolean) {

    interface IObserver {
        fun handleNotification(notificationId: Int)

        fun handleNotification(notificationId: Int, notificationValue: Int)
    }

    val sequencerController = SequencerController()

    /** Real time one output buffer lasts; the clock never sleeps longer than that. */
    private var bufferNanos = 5_000_000L

    @Volatile
    private var clock: Thread? = null

    fun createOutput(sampleRate: Int, bufferSize: Int) {
        sequencerController.sampleRate = sampleRate
        // Only sets timing here; MWEngine's createOutput also opens the audio output.
        bufferNanos = bufferSize * 1_000_000_000L / sampleRate
    }

    fun start() {
        if (clock != null) return
        // Set before the thread starts, which runs only while it is the engine's clock
        val started = thread(start = false, isDaemon = true, name = "MWEngine sequencer") {
            var last = SystemClock.uptimeMillis()
            while (clock === Thread.currentThread()) {
                val now = SystemClock.uptimeMillis()
                val wait = sequencerController.advance((now - last) * 1_000_000, bufferNanos, observer)
                last = now
                LockSupport.parkNanos(wait)
            }
        }
        clock = started
        started.start()
    }

    fun dispose() {
        val stopped = clock
        clock = null
        stopped?.let { LockSupport.unpark(it) }
    }
}
