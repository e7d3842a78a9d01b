// Stand-in for MWEngine's instruments, audio events and sample store (nl.igorski.lib.audio.
// nativeaudio: BaseInstrument, SampledInstrument, BaseAudioEvent, SampleEvent, SampleManager,
// JavaUtilities). The engine is silent: samples are kept and events are sequenced on their
// instrument, but nothing is rendered.
package nl.igorski.lib.audio.nativeaudio

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class BaseInstrument {
    internal val events: MutableList<BaseAudioEvent> = CopyOnWriteArrayList()
}

class SampledInstrument : BaseInstrument() {
    var volume = 1f

    fun clearEvents() = events.clear()
}

open class BaseAudioEvent(internal val instrument: BaseInstrument) {
    /** A deletable event is dropped from its instrument's sequence. */
    fun setDeletable(deletable: Boolean) {
        // Removed at once here; MWEngine removes a deletable event later, from its render thread.
        if (deletable) instrument.events.remove(this)
    }
}

class SampleEvent(instrument: BaseInstrument) : BaseAudioEvent(instrument) {
    /** Sample frames, one array per channel. */
    var sample: Array<DoubleArray>? = null
    var volume = 1f

    /** Where the event starts: [step] of [stepsPerBar] steps into bar [measure]. */
    private var startBar = 0.0

    fun positionEvent(measure: Int, stepsPerBar: Int, step: Int) {
        startBar = measure + step.toDouble() / stepsPerBar
    }

    fun addToSequencer() {
        if (this !in instrument.events) instrument.events.add(this)
    }
}

object SampleManager {
    internal val samples = ConcurrentHashMap<String, Array<DoubleArray>>()

    fun getSample(name: String): Array<DoubleArray>? = samples[name]
}

object JavaUtilities {
    /** Stores the first [size] frames of [channels] channels (left, then right) under [name]. */
    fun createSampleFromBuffer(name: String, size: Int, channels: Int, left: DoubleArray, right: DoubleArray) {
        SampleManager.samples[name] =
            if (channels > 1) arrayOf(left.copyOf(size), right.copyOf(size)) else arrayOf(left.copyOf(size))
    }
}
