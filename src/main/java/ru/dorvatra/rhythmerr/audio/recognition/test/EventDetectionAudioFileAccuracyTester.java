/*
 * Runs one accuracy test of a detector on one audio file. It opens a decoder, takes labels either
 * given directly or loaded from a label file, and streams every sample through an
 * EventDetectionAccuracyTester. The resulting statistics and detected events are kept, and they
 * back getOrRetrieveStatistics and saveDetectedEventsToFile afterwards.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import java.io.File;
import java.util.Locale;

import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetectorSupplier;

/**
 * Interface of this class provides API to run tests for audio detectors on a labeled audio file
 */
public class EventDetectionAudioFileAccuracyTester {

    private final AudioEventDetectorSupplier detectorFactory;
    private final File audioFile;
    private final File labelsFile;

    private EventTimingMap labels;

    private DetailedStatistics statistics;
    private EventTimingMap detectedEvents;

    public EventDetectionAudioFileAccuracyTester(AudioEventDetectorSupplier detectorFactory, File audioFile, File labelsFile) {
        this.detectorFactory = detectorFactory;
        this.audioFile = audioFile;
        this.labelsFile = labelsFile;
    }

    /**
     * With labels supplied, the null label file is never read.
     */
    public EventDetectionAudioFileAccuracyTester(AudioEventDetectorSupplier detectorFactory, File audioFile, EventTimingMap labels) {
        this(detectorFactory, audioFile, (File)null);
        this.labels = labels;
    }

    /**
     * Labels are loaded only on the first run without supplied labels. Every failure is rethrown
     * unchecked, and the decoder is closed either way.
     */
    public DetailedStatistics runQualityTest() {

        try (AudioDecoder decoder = new AudioDecoder(audioFile)) {
            if (labels == null) {
                labels = loadLabels(labelsFile);
            }
            EventDetectionAccuracyTester tester = new EventDetectionAccuracyTester(detectorFactory, decoder.sampleRate(), labels);

            decoder.processAudio(tester);

            statistics = tester.finishTest();
            detectedEvents = tester.getDetectedEvents();
            return statistics;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static EventTimingMap loadLabels(File file) {
        System.out.printf("Loading labels from audioFile: %s%n", file.getAbsolutePath());
        EventTimingMap eventTimingMap;
        try {
            // A path that is not a file gives an empty map, so this reports 0 labeled events
            // rather than failing.
            eventTimingMap = new EventTimingMap(file);
            System.out.printf("Loaded %d labeled events%n", eventTimingMap.getEventsIndex().size());
            return eventTimingMap;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the test only if no earlier run stored statistics.
     */
    public DetailedStatistics getOrRetrieveStatistics() {
        if (statistics != null) {
            return statistics;
        } else {
            return runQualityTest();
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s detector test with %s audio file",
                detectorFactory, audioFile.getName());
    }

    public void saveDetectedEventsToFile() {
        // Does nothing before a successful run. Afterwards it writes to the file the locator pairs
        // with the audio for detected events.
        if (detectedEvents != null) {
            TrainDataLocator fileLocator = new TrainDataLocator();
            File labelFilename = fileLocator.getAssociatedFile(audioFile, DataType.DETECTED_EVENTS);
            detectedEvents.saveToAudacityLabelFile(labelFilename);
        }
    }

}
