/*
 * Describes a PCM layout by sample rate, channel count and bytes per sample. It converts between
 * byte counts, sample counts and milliseconds using integer division, which truncates. DEFAULT,
 * also returned by getSystemFormat, is 44100 Hz mono with 2 bytes per sample.
 */
package ru.dorvatra.rhythmerr.audio.common;

/**
 * Широко известный формат аудио PCM.
 */
public class PcmFormat {

    public static final int MONO = 1;

    /**
     * Сэмпл ДВА РАЗА: левый и правый каналы.
     */
    public static final int STEREO = 2;

    public final int rate;
    public final int numChannels;
    public final int bytesPerSample;

    public PcmFormat(int rate, int numChannels, int bytesPerSample) {
        this.rate = rate;
        this.numChannels = numChannels;
        this.bytesPerSample = bytesPerSample;
    }

    @Override
    public boolean equals(Object obj) {
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // PcmFormat.
        if (!obj.getClass().equals(getClass())) {
            return false;
        }
        PcmFormat other = (PcmFormat) obj;
        return other.bytesPerSample == bytesPerSample &&
                other.numChannels == numChannels && other.rate == rate;
    }

    /**
     * Example at DEFAULT: 88200 bytes become 44100 samples, then 1000 ms. bytesToSamples divides
     * only by bytesPerSample, not by the channel count.
     */
    public long bytesToMilliseconds(long bytes) {
        return samplesToMilliseconds(bytesToSamples(bytes));
    }

    public long samplesToMilliseconds(long nSamples) {
        return nSamples * 1000L / rate;
    }

    /**
     * Multiplying before dividing keeps precision: 500 ms at 44100 Hz gives 22050 samples, and any
     * remainder truncates toward zero.
     */
    public long millisecondsToSamples(long milliseconds) {
        return milliseconds * rate / 1000;
    }

    public long bytesToSamples(long bytes) {
        return bytes / bytesPerSample;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getRate() {
        return rate;
    }

    public static PcmFormat getSystemFormat() {
        return DEFAULT;
    }

    public static final PcmFormat DEFAULT = new PcmFormat(44100, MONO, 2);

}
