/*
 * Feeds decoded samples to a detector and judges each detection it reports against labelled event
 * times. The inner listener converts a detection's start sample to seconds and records it. It then
 * finds the nearest label and counts the detection as matched, wrong type or unexpected in a
 * DetailedStatistics. finishTest is called after the last sample to count missed labels and print
 * the report.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetector;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetectorSupplier;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener;
import ru.dorvatra.rhythmerr.audio.recognition.Event;
import ru.dorvatra.rhythmerr.audio.recognition.EventType;

/**
 * Internal class that calculates some statistical functions to measure accuracy of event detection
 * on a set of files with known events
 * Works on decoded samples, so it does not require any particular file format.
 */
class EventDetectionAccuracyTester implements AudioDecoder.SampleProcessor {

    /**
     * Window in seconds: a detection must be strictly closer than this to its nearest label before
     * its type is compared.
     */
    private static final double MAX_DISTANCE_SECONDS = 0.1;

    private final DetailedStatistics statistics = new DetailedStatistics();
    private final AudioEventDetector eventDetector;
    private final EventTimingMap expectedEventMap;
    private final EventTimingMap detectedEvents;

    /**
     * The listener is created here and wired into the detector, so results flow back into this
     * tester's statistics.
     */
    EventDetectionAccuracyTester(AudioEventDetectorSupplier detectorSupplier, int sampleRate, EventTimingMap expectedEventMap) {
        eventDetector = detectorSupplier.create(sampleRate, new EventMatchListener());
        this.expectedEventMap = expectedEventMap;
        detectedEvents = new EventTimingMap();
    }

    private class EventMatchListener implements AudioEventListener {

        @Override
        public void onEventDetected(final Event event) {
            final long startSample = event.getStartSample();
            // Uses the detector's own sample-rate calculator, so times match the rate the detector
            // was built with.
            double detectedEventTime = sampleRateCalculator().samplesToSeconds(startSample);

            // Every detection is kept whatever its outcome; of two detections at the same time,
            // only the later type is kept.
            detectedEvents.put(detectedEventTime, event.getEventType());

            // Example: a detection at 1.23 s with labels at 1.20 and 1.30 picks 1.20, at a
            // distance of 0.03 s. The same type prints "OK, distance 30 ms", and another type
            // counts as wrong type. A distance of 0.15 s would count as unexpected.
            Map.Entry<Double, EventType> expectedEvent = expectedEventMap.getNearestEntry(detectedEventTime);
            String resultMessage = "Unexpected";
            if (expectedEvent != null) {
                double distance = Math.abs(detectedEventTime - expectedEvent.getKey());
                if (distance < MAX_DISTANCE_SECONDS) {
                    EventType expectedEventType = expectedEvent.getValue();
                    if (expectedEventType == event.getEventType()) {
                        statistics.addMatchedEvent(expectedEvent, distance);
                        resultMessage = String.format(Locale.US, "OK, distance %d ms",
                                Math.round(distance * 1000));
                    } else {
                        statistics.addEventWithWrongType(expectedEventType, event.getEventType());
                        resultMessage = String.format(Locale.US, "Wrong type (%s expected)", expectedEventType);
                    }
                } else {
                    statistics.addUnexpectedEvent(event.getEventType());
                }
            } else {
                statistics.addUnexpectedEvent(event.getEventType());
            }
            System.out.printf("Event %s %.3f s.:\t%s%n", event.getEventType(), detectedEventTime, resultMessage);
        }
    }

    DetailedStatistics finishTest() {

        Set<Double> missedEvents = statistics.scanMissedEvents(expectedEventMap.getEventsIndex());
        System.out.println("Missed events' times: " + missedEvents);

        System.out.println(statistics);

        return statistics;
    }

    @Override
    public void processSample(int sample) {
        // Narrows to short, the type the detector takes.
        eventDetector.processSample((short)sample);
    }

    private SampleRateCalculator sampleRateCalculator() {
        return eventDetector.sampleRateCalculator();
    }

    public EventTimingMap getDetectedEvents() {
        return detectedEvents;
    }
}
