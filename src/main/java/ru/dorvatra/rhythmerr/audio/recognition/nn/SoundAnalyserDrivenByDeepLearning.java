/*
 * Detects sound events by watching three level meters on the incoming samples and, at each burst
 * onset, handing a window of samples to a frame receiver for classification. push feeds every
 * sample to a window buffer and to the meters. An onset after more than 10 ms of quiet queues its
 * position as a point of interest. When the buffer cursor reaches the oldest queued position, the
 * window is copied and classified, and results other than null or NOISE are reported to the
 * listener.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import com.google.common.collect.Queues;

import java.util.Queue;

import ru.dorvatra.rhythmerr.audio.common.AudioMath;
import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator;
import ru.dorvatra.rhythmerr.audio.common.dsp.HighPassFilter;
import ru.dorvatra.rhythmerr.audio.common.dsp.LevelMeasurerWithNoiseThreshold;
import ru.dorvatra.rhythmerr.audio.common.dsp.LowPassFilter;
import ru.dorvatra.rhythmerr.audio.common.dsp.WindowBuffer;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventDetector;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener;
import ru.dorvatra.rhythmerr.audio.recognition.Event;
import ru.dorvatra.rhythmerr.audio.recognition.EventType;

public class SoundAnalyserDrivenByDeepLearning extends AudioEventDetector {
    /**
     * Also used by the trainer as the tolerance for matching frames to labels.
     */
    static final double MAX_TIME_ERROR_SECONDS = 0.017; //TODO: make dependent on buffer

    private final Queue<Long> pointsOfInterest = Queues.newArrayDeque();
    private long lastPoiPos = 0;
    private final WindowBuffer windowBuffer = new WindowBuffer(SoundFeaturesExtractor.DEFAULT_FRAME_SIZE, 512);
    private final short[] windowData = new short[windowBuffer.windowSize()];
    private final LevelMeasurerWithNoiseThreshold[] activationThresholds;
    private final POIFrameReceiver poiFrameReceiver;
    private final long minPoiGapSamples;

    protected SoundAnalyserDrivenByDeepLearning(int sampleRate, AudioEventListener aeListener,
                                                POIFrameReceiver poiFrameReceiver) {
        super(aeListener, sampleRate);
        // Meters for the full signal, a 150 Hz low-pass and a 3000 Hz high-pass, each with its own
        // factor.
        this.activationThresholds = new LevelMeasurerWithNoiseThreshold[] {
            new LevelMeasurerWithNoiseThreshold(4.0, sampleRate),
            new LevelMeasurerWithNoiseThreshold(new LowPassFilter(150.0, sampleRate), 3.0, sampleRate),
            new LevelMeasurerWithNoiseThreshold(new HighPassFilter(3000.0, sampleRate), 4.0, sampleRate)
        };
        this.poiFrameReceiver = poiFrameReceiver;
        this.minPoiGapSamples = sampleRateCalculator().msToSamples(10);
    }

    public SoundAnalyserDrivenByDeepLearning(int sampleRate, AudioEventListener aeListener) {
        this(sampleRate, aeListener, new NeurophFrameProcessor());
    }

    @Override
    protected void push(short sample) {
        float f = AudioMath.shortToFloat(sample);
        windowBuffer.pushSample(sample);
        if (isActivationThresholdExceeded(f)) {
            long pos = position();
            // lastPoiPos moves on every active sample, so a sustained burst queues only its first
            // position; a new one needs a gap longer than minPoiGapSamples.
            if(pos - lastPoiPos > minPoiGapSamples) {
                addPOI(pos);
            }
            lastPoiPos = pos;
        }
        // At most one point of interest is analysed per incoming sample.
        if(hasPOI() && windowBuffer.cursorPosition() == nextPOI()) {
            windowBuffer.getWindow(windowData);
            analyseWindow(pointsOfInterest.poll());
        }
    }

    private boolean isActivationThresholdExceeded(double value) {
        boolean res = false;
        for (LevelMeasurerWithNoiseThreshold m : activationThresholds) {
            // The non-short-circuit |= makes every meter see every sample, even after one has
            // fired.
            res |= m.push(value) > 1.0;
        }
        return res;
    }

    private void addPOI(long position) {
        pointsOfInterest.add(position);
    }

    private boolean hasPOI() {
        return !pointsOfInterest.isEmpty();
    }

    private long nextPOI() {
        return pointsOfInterest.peek();
    }

    private void analyseWindow(long windowPos) {
        EventType type = poiFrameReceiver.processFrame(windowData, sampleRateCalculator().samplesToSeconds(windowPos));
        // Receivers may return null, as the image writer does.
        if (type != null && type != EventType.NOISE) {
            // The event starts and ends at the same sample position.
            notifyListenerAboutEvent(new Event(type, windowPos, windowPos));
        }
        System.out.printf("POI: %.3f (%d): %s%n",
                sampleRateCalculator().samplesToSeconds(windowPos),
                windowPos,
                type
                );
    }
}
