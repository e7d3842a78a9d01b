/*
 * Turns labelled recordings into spectrogram images whose names carry the labelled event type. It
 * does this by running the accuracy tester on each audio file with a detector supplier that plugs
 * in an image writer. For each image, the writer's name function looks up the nearest label within
 * the detector's time tolerance and falls back to NOISE.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetector;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetectorSupplier;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener;
import ru.dorvatra.rhythmerr.audio.recognition.EventType;
import ru.dorvatra.rhythmerr.audio.recognition.test.EventDetectionAudioFileAccuracyTester;
import ru.dorvatra.rhythmerr.audio.recognition.test.EventTimingMap;
import ru.dorvatra.rhythmerr.audio.recognition.test.TrainDataLocator;

/**
 * Utility class that runs EventDetectionAudioFileAccuracyTester using label files as a source of truth,
 * and saving generated spectrogram images with name describing detected event
 */
public class TaggedImageGenerator {

    private final TrainDataLocator dataLocator;

    public TaggedImageGenerator() {
        this(new TrainDataLocator());
    }

    public TaggedImageGenerator(TrainDataLocator dataLocator) {
        this.dataLocator = dataLocator;
    }

    public void generateTrainData() throws IOException {
        // Labels come from the file the locator pairs with each recording. A label path that is
        // not a file gives an empty map, so every image from that recording is named NOISE.
        for (File audioFile : dataLocator.getAudioFiles()) {
            generateTrainData(audioFile, new EventTimingMap(dataLocator.findLabelFileForAudio(audioFile)));
        }
    }

    private void generateTrainData(File audioFile, EventTimingMap labels) {
        AudioEventDetectorSupplier detectorSupplier = new SoundAnalyserSupplier(audioFile.getName(), labels);
        EventDetectionAudioFileAccuracyTester t = new EventDetectionAudioFileAccuracyTester(detectorSupplier, audioFile, labels);
        // Run for its side effects; the returned statistics are ignored.
        t.runQualityTest();
    }

    private class SoundAnalyserSupplier implements AudioEventDetectorSupplier {

        private final String prefix;
        private final EventTimingMap eventMap;

        private SoundAnalyserSupplier(String prefix, EventTimingMap eventMap) {
            this.prefix = prefix;
            this.eventMap = eventMap;
        }

        @Override
        public AudioEventDetector create(int sampleRate, AudioEventListener listener) {
            // Example: prefix "a.mp3", time 1.5 and a nearby label of type X give "a.mp3_1.500_X".
            // With no label inside MAX_TIME_ERROR_SECONDS, the last part is NOISE.
            final Function<Double, String> nameFunction = new Function<Double, String>() {
                @Override
                public String apply(Double eventTime) {
                    EventType ev = eventMap.getNearestEvent(eventTime, SoundAnalyserDrivenByDeepLearning.MAX_TIME_ERROR_SECONDS, EventType.NOISE);
                    return String.format(Locale.US, "%s_%3.3f_%s", prefix, eventTime, ev.name());
                }
            };
            return new SoundAnalyserDrivenByDeepLearning(sampleRate, null, new POISpectrogramImageWriter(nameFunction));
        }
    }

    /**
     * Uses the default TrainDataLocator.
     */
    public static void main(String[] args) throws IOException {
        new TaggedImageGenerator().generateTrainData();
    }

}
