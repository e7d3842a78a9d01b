/*
 * Builds a labelled training set for the sound recognition network and then trains it.
 * extractLearningData first loads an ambient noise recording. It then replays each labelled audio
 * file through the accuracy tester, using a detector whose frame receiver does not classify: it
 * looks up the label nearest to each point of interest and adds a feature row for it. Frames
 * labelled as events also yield extra rows, as copies with accumulating random noise and, for a
 * beep shortly after a tap, as taps with the beep mixed in closer. main saves the set as text,
 * shuffles it and trains until the error target.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.neuroph.core.data.DataSet;

import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetector;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetectorSupplier;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener;
import ru.dorvatra.rhythmerr.audio.recognition.EventType;
import ru.dorvatra.rhythmerr.audio.recognition.test.AudioDecoder;
import ru.dorvatra.rhythmerr.audio.recognition.test.DataType;
import ru.dorvatra.rhythmerr.audio.recognition.test.EventDetectionAudioFileAccuracyTester;
import ru.dorvatra.rhythmerr.audio.recognition.test.EventTimingMap;
import ru.dorvatra.rhythmerr.audio.recognition.test.TrainDataLocator;

public class ModelTrainer {
    private static final double MAX_ERROR = 1e-5;
    /**
     * Base multiplier for the noisy copies made per event frame; see noiseSampleCount.
     */
    private static final int MIN_NOISE_SAMPLE_COUNT_FOR_EACH_ORIGINAL = 3;
    /**
     * Used as the number of tap-with-closer-beep rows made per qualifying beep.
     */
    private static final int TAP_BEEP_OFFSET_SAMPLES = 3;
    /**
     * Set by loadNoise at the start of extractLearningData; the noise mutations need it, so it
     * must be loaded before any file is replayed.
     */
    private NoiseSample noiseSample;
    private final Random random = new Random();
    private final TrainDataLocator dataLocator;
    private final SoundFeaturesExtractor featuresExtractor;
    private final SoundRecognitionNeuralNetwork neuralNetwork;
    private final DataSet dataSet;

    public ModelTrainer(TrainDataLocator trainDataLocator, boolean loadPretrainedNeuralNetwork) {
        this.dataLocator = trainDataLocator;
        this.featuresExtractor = new SoundFeaturesExtractor();
        // The network's input count is the feature vector length, so the extractor and the network
        // must stay in step.
        this.neuralNetwork = loadPretrainedNeuralNetwork
                ? SoundRecognitionNeuralNetwork.loadFromDefaultResource()
                : new SoundRecognitionNeuralNetwork(
                    featuresExtractor.size(),
                    EventType.values().length - 1 //exclude NOISE
                );
        // The data set takes its input and output widths from the network, so it is created after
        // the network.
        this.dataSet = neuralNetwork.createDataSet();
    }

    public ModelTrainer() {
        this(new TrainDataLocator(), false);
    }

    public DataSet extractLearningData() throws IOException {
        loadNoise(dataLocator.getAmbientNoiseFile());
        // Files without a matching label file on disk are skipped.
        for (File audioFile : Iterables.concat(dataLocator.getAudioFiles(), dataLocator.getNoiseFiles())) {
            File labelFile = dataLocator.findLabelFileForAudio(audioFile);
            if (!labelFile.isFile()) {
                continue;
            }
            extractLearningData(audioFile, new EventTimingMap(labelFile));
        }
        return dataSet;
    }

    private void loadNoise(File noiseFile) {
        // Any decoding failure is rethrown unchecked, which aborts the whole extraction.
        try (AudioDecoder decoder = new AudioDecoder(noiseFile)) {
            noiseSample = new NoiseSample(decoder.loadFileToBuffer());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void extractLearningData(File audioFile, EventTimingMap eventTimingMap) {
        // A new supplier is made per file, so the remembered previous tap never carries over
        // between recordings.
        AudioEventDetectorSupplier soundAnalyserSupplier = new SoundAnalyserSupplier(eventTimingMap);
        EventDetectionAudioFileAccuracyTester tester = new EventDetectionAudioFileAccuracyTester(soundAnalyserSupplier, audioFile, eventTimingMap);
        // Running the test drives the detector over the file; rows are added as a side effect
        // inside the frame receiver.
        tester.runQualityTest();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ModelTrainer trainer = new ModelTrainer();
        DataSet dataSet = trainer.extractLearningData();
        File trainDataFile = new File(new TrainDataLocator().getDirectory(DataType.DETECTED_EVENTS), "train.txt");
        // The set is written before shuffling, so the text file keeps extraction order.
        dataSet.saveAsTxt(trainDataFile.getAbsolutePath(), ";");
        System.out.printf("Training on %d items dataset... %n", dataSet.size());
        dataSet.shuffle();
        trainer.train();
        System.out.println("Done.");
    }

    private void train() {
        neuralNetwork.train(dataSet, MAX_ERROR);
    }

    /**
     * Features are copied into a new double array, so reuse of the extractor's buffer does not
     * alter rows already stored.
     */
    private void addDatasetRow(short[] audioData, EventType type) {
        dataSet.addRow(
                Conversions.floatsToDoubles(featuresExtractor.extractFeatures(audioData)),
                Conversions.nnOutputForEventType(type)
        );
    }

    /**
     * Adds addition from sourceOffset, scaled by volume, onto base from baseOffset in place,
     * stopping at whichever array ends first. For example, base length 10 at offset 6 and addition
     * length 8 from 0 mixes 4 samples. Each sum is rounded and cast to short.
     */
    private static void mix(short[] base, int baseOffset, short[] addition, double volume, int sourceOffset) {
        int count = Math.min(base.length - baseOffset, addition.length - sourceOffset);
        for (int i = 0; i < count; i++) {
            base[baseOffset + i] = (short)Math.round(base[baseOffset + i] + addition[sourceOffset + i] * volume);
        }
    }

    private class NoiseSample {
        private final short[] noiseData;

        private NoiseSample(short[] data) {
            noiseData = data;
        }

        void addNoise(short[] dst) {
            // Volume is uniform in [0, 1).
            addNoise(dst, random.nextDouble());
        }

        void addNoise(short[] dst, double volume) {
            // The noise recording must be longer than dst, since nextInt needs a positive bound;
            // the random start means each call takes a different slice.
            int offset = random.nextInt(noiseData.length - dst.length);
            mix(dst, 0, noiseData, volume, offset);
        }
    }

    private class SoundAnalyserSupplier implements AudioEventDetectorSupplier {
        /**
         * The last tap frame and its time, kept across the frames of one file so that a following
         * beep can be paired with it.
         */
        private short[] prevTap;
        private double prevTapTime;
        private final EventTimingMap eventMap;

        public SoundAnalyserSupplier(EventTimingMap eventMap) {
            this.eventMap = eventMap;
        }

        @Override
        public AudioEventDetector create(int sampleRate, AudioEventListener aeListener) {
            return new SoundAnalyserDrivenByDeepLearning(sampleRate, aeListener, new POIFrameReceiver() {
                @Override
                public EventType processFrame(short[] frameData, double timeSeconds) {
                    // Passes the detector's time tolerance and NOISE as the fallback label.
                    EventType type = eventMap.getNearestEvent(timeSeconds,
                            SoundAnalyserDrivenByDeepLearning.MAX_TIME_ERROR_SECONDS, EventType.NOISE);
                    addDatasetRow(frameData, type);

                    if(type != EventType.NOISE) {
                        if (type == EventType.TAP) {
                            // Cloned because frameData is changed below by the noisy copies.
                            prevTap = frameData.clone();
                            prevTapTime = timeSeconds;
                        } else if (type == EventType.BEEP && prevTap != null ) {
                            double beepTapDelta = timeSeconds - prevTapTime;
                            // Only a beep between 80 and 300 ms after the last tap gets synthetic
                            // closer copies.
                            if(beepTapDelta < 0.3 && beepTapDelta > 0.08) {
                                generateCloserBeeps(prevTap, frameData, sampleRate);
                            }
                        }
                        // Runs after the tap is cloned and the beep is mixed, because it adds
                        // noise to frameData in place.
                        generateNoisyMutations(frameData, type);
                    }

                    return type;
                }
            });
        }

        /**
         * Overlays the beep onto copies of the tap frame, starting at a random point no earlier
         * than 30 ms in, and labels each copy as TAP. For example, if 30 ms is 1323 samples and
         * frames are 4096 long, the start falls in 1323..4080 and the beep is cut off at the frame
         * end.
         */
        private void generateCloserBeeps(short[] tap, short[] beep, int sampleRate) {
            int offsetByBeep = (int) new SampleRateCalculator(sampleRate)
                    .msToSamples(30L);

            for (int i = 0; i < TAP_BEEP_OFFSET_SAMPLES; i++) {
                short[] mutatedTap = tap.clone();
                // The square root of a uniform value biases volumes toward 1.
                double volume = Math.sqrt(random.nextDouble());
                int tapOffsetIntoData = offsetByBeep +
                                    random.nextInt(mutatedTap.length - offsetByBeep - 15);
                mix(mutatedTap, tapOffsetIntoData, beep, volume, 0);
                addDatasetRow(mutatedTap, EventType.TAP);
            }
        }

        private void generateNoisyMutations(short[] data, EventType type) {
            double numMutations = noiseSampleCount();
            // noise is added to the frame in place, so it accumulates across iterations
            for (int i = 0; i < numMutations; i++) {
                noiseSample.addNoise(data);
                addDatasetRow(data, type);
            }
        }

        private int noiseSampleCount() {
            // Integer division makes files with fewer events give more copies per event: 10 events
            // give (10 + 1) * 3 = 33, while 101 or more give 3.
            return (100 / eventMap.size() + 1) * MIN_NOISE_SAMPLE_COUNT_FOR_EACH_ORIGINAL;
        }
    }
}
