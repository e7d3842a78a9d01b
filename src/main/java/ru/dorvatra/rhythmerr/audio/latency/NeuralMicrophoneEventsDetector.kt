/*
 * Buffers audio events reported by a neural sound analyser, which is fed one sample at a time, and
 * forwards them to the listener in start order. A flush happens as soon as the queue holds exactly
 * a tap followed by a beep, or once more than 500 ms of samples pass after the most recent event.
 * The inner listener appends events and resets the silence counter; processSample only advances
 * that counter while events are waiting. Each flush sorts the events, drops taps that start just
 * after a beep, forwards the rest, reports any other pattern to the tracker as a debug event, and
 * then empties the queue.
 */
package ru.dorvatra.rhythmerr.audio.latency

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetector
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener
import ru.dorvatra.rhythmerr.audio.recognition.Event
import ru.dorvatra.rhythmerr.audio.recognition.EventType
import ru.dorvatra.rhythmerr.audio.recognition.nn.SoundAnalyserDrivenByDeepLearning
import ru.dorvatra.rhythmerr.tools.optNext
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties

class NeuralMicrophoneEventsDetector(eventListener: AudioEventListener) :
    MicrophoneEventsDetector(eventListener) {

    private val pendingEventQueue = mutableListOf<Event>()
    private val soundAnalyser: AudioEventDetector =
        SoundAnalyserDrivenByDeepLearning(
            SAMPLE_RATE_HZ,
            SoundAnalyserListener()
        )

    /**
     * Samples seen since the last queued event; the analyser callback and every flush reset it to
     * zero.
     */
    private var samplesFromLastEvent = 0L

    override fun processSample(sample: Short) {
        soundAnalyser.processSample(sample)

        // Counting only with a non-empty queue means long silence with nothing pending never
        // triggers an empty flush.
        if (pendingEventQueue.size > 0) {
            ++samplesFromLastEvent
        }

        if (isGoodSequence() || samplesFromLastEvent > SILENCE_SAMPLES_TO_PROCESS_EVENTS) {
            processEventQueue()
        }
    }

    private fun processEventQueue() {
        if (pendingEventQueue.size > 1) {
            // Sorting comes before filtering because removeTapsAfterBeep compares neighbours in
            // start order.
            pendingEventQueue.sortBy { it.startSample }
        }

        removeTapsAfterBeep()

        pendingEventQueue.forEach { listener.onEventDetected(it) }

        // This is checked after filtering, so a queue such as [TAP, BEEP, TAP] whose last tap is
        // dropped ends up as a good sequence and is not reported.
        if (!isGoodSequence()) {
            with(Application.instance.tracker) {
                // The queue cannot be empty here: flushes need a good sequence or a positive
                // counter, and filtering only removes taps that follow a beep.
                val message = if (pendingEventQueue.size == 1) {
                    "Bad tap-feedback sequence: detected only ${pendingEventQueue[0].eventType}"
                } else {
                    "Bad tap-feedback sequence: ${pendingEventQueue.map { it.eventType }}"
                }

                trackEvent(
                    Category.DEBUG,
                    message,
                    EventProperties.empty
                )
            }
        }

        pendingEventQueue.clear()

        samplesFromLastEvent = 0
    }

    private fun isGoodSequence() =
        pendingEventQueue.size == 2 &&
                pendingEventQueue[0].eventType == EventType.TAP &&
                pendingEventQueue[1].eventType == EventType.BEEP

    private fun removeTapsAfterBeep() {
        with(pendingEventQueue.iterator()) {
            var prevEvent = optNext()

            while (prevEvent != null && hasNext()) {
                val currentEvent = next()

                // Example: a beep starting at sample 1000 and a tap starting less than 20 ms of
                // samples later gives a tap that is dropped as a side effect of the beep.
                if (currentEvent.eventType == EventType.TAP &&
                    prevEvent.eventType == EventType.BEEP &&
                    currentEvent.startSample - prevEvent.startSample <
                    FALSE_TAP_CAUSED_BY_BEEP_EVENT_MAX_DELAY_SAMPLES
                ) {
                    remove()
                    // Skipping the assignment keeps the beep as prevEvent, so several quick taps
                    // after one beep are all compared with that same beep.
                    continue
                }

                prevEvent = currentEvent
            }
        }
    }

    private inner class SoundAnalyserListener : AudioEventListener {
        override fun onEventDetected(event: Event) {
            pendingEventQueue += event
            // A new event restarts the silence window, so a burst of events is flushed together.
            samplesFromLastEvent = 0
        }
    }

    companion object {
        private val FALSE_TAP_CAUSED_BY_BEEP_EVENT_MAX_DELAY_SAMPLES =
            sampleRateCalculator.msToSamples(20)

        private val SILENCE_SAMPLES_TO_PROCESS_EVENTS = sampleRateCalculator.msToSamples(500)
    }
}
