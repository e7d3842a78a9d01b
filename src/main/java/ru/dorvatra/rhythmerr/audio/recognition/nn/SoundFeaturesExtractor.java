/*
 * Turns a 4096-sample frame into a flat feature vector. The frame is cut into half-overlapping
 * windows, and each window contributes its band RMS values from SimpleSpectrumBuilder and its peak
 * absolute sample. The spectrum values and the peaks are then normalized separately to their
 * maxima across the frame. The same array is refilled and returned on every call.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

public class SoundFeaturesExtractor {

    public static final int DEFAULT_FRAME_SIZE = 4096;
    private final SimpleSpectrumBuilder spectrumBuilder;
    private final int frameSize;
    private final int windowSize;
    private final int step;
    private final int timeFramesCount;
    private final float[] features;

    public SoundFeaturesExtractor() {
        this.spectrumBuilder = new SimpleSpectrumBuilder();
        this.frameSize = DEFAULT_FRAME_SIZE;
        this.windowSize = spectrumBuilder.getWindowSize();
        this.step = windowSize / 2;
        // With 512-sample windows and a 256 step, (4096 - 512) / 256 + 1 = 15 time frames; each
        // holds 9 bands plus one amplitude, for 150 features.
        this.timeFramesCount = (frameSize - windowSize) / step + 1;
        this.features = new float[timeFramesCount() * timeFrameFeaturesCount()];
    }

    public int spectrumBandCount() {
        return spectrumBuilder.getSpectrumBands();
    }
    public int timeFrameFeaturesCount() {
        return spectrumBandCount() +1;
    }

    public int timeFramesCount() {
        return timeFramesCount;
    }
    public int size() {
        return features.length;
    }

    private int getSpectrumIndex(int timeFrameIndex, int spectrumBandIndex) {
        // Each time frame occupies timeFrameFeaturesCount consecutive slots, bands first and
        // amplitude last.
        return timeFrameFeaturesCount() * timeFrameIndex + spectrumBandIndex;
    }

    private int getAmplitudeIndex(int timeFrameIndex) {
        return timeFrameFeaturesCount() * timeFrameIndex + spectrumBandCount();
    }

    public float getSpectrumFeature(int timeFrameIndex, int spectrumBandIndex) {
        return features[getSpectrumIndex(timeFrameIndex, spectrumBandIndex)];
    }

    public float getAmplitudeFeature(int timeFrameIndex) {
        return features[getAmplitudeIndex(timeFrameIndex)];
    }

    public float[] getFeatures() {
        return features;
    }

    /**
     * Callers that keep the result must copy it, since the next call overwrites it.
     */
    public float[] extractFeatures(short[] data) {
        for (int i = 0; i < timeFramesCount(); i++) {
            int windowOffset = i * step;
            // Band values are written straight into this time frame's slots.
            spectrumBuilder.buildSpectrum(data, windowOffset, this.features, getSpectrumIndex(i, 0));
            int maxAmplitude = maxAmplitude(data, windowOffset, windowSize);
            features[getAmplitudeIndex(i)] = maxAmplitude;
        }
        normalize();
        return features;
    }

    /**
     * Spectrum and amplitude values are scaled by separate maxima, so the largest of each becomes
     * 1.
     */
    private void normalize() {
        float max = 0;
        float maxAmplitude = 0;
        for (int i = 0; i < timeFramesCount(); i++) {
            for (int g = 0; g < spectrumBandCount(); g++) {
                max = Math.max(getSpectrumFeature(i, g), max);
            }
            maxAmplitude = Math.max(getAmplitudeFeature(i), maxAmplitude);
        }
        float div = 1f/max;
        float divA = 1f/maxAmplitude;
        for (int i = 0; i < timeFramesCount(); i++) {
            for (int g = 0; g < spectrumBandCount(); g++) {
                features[getSpectrumIndex(i, g)] *= div;
            }
            features[getAmplitudeIndex(i)] *= divA;
        }
    }

    private int maxAmplitude(short[] data, int offset, int count) {
        int amp = 0;
        for (int i = offset; i < offset + count; i++) {
            amp = Math.max(Math.abs(data[i]), amp);
        }
        return amp;
    }

    public int frameSize() {
        return DEFAULT_FRAME_SIZE;
    }
}
