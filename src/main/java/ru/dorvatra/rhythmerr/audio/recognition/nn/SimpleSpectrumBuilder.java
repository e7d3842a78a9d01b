/*
 * Estimates a coarse spectrum of a power-of-two window by halving it repeatedly. Each pass records
 * the RMS of differences between neighbouring samples, then replaces each pair with its mean.
 * Early passes measure the highest frequencies, and later ones measure ever lower bands.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

public class SimpleSpectrumBuilder {

    private final int spectrumBands;
    private final int windowSize;
    private final short[] buffer;

    /**
     * pow2 is both the band count and the log2 of the window size; the default 9 gives 512 samples
     * and 9 bands.
     */
    public SimpleSpectrumBuilder(int pow2) {
        this.spectrumBands = pow2;
        this.windowSize = 1 << pow2;
        this.buffer = new short[windowSize];
    }

    public SimpleSpectrumBuilder() {
        this(9);
    }

    public float[] buildSpectrum(short[] data, int offset) {
        float[] res = new float[spectrumBands];
        buildSpectrum(data, offset, res, 0);
        return res;
    }

    public void buildSpectrum(short[] data, int offset, float[] dst, int dstOffSet) {
        // data must hold windowSize samples from offset; the shared buffer is overwritten on every
        // call.
        System.arraycopy(data, offset, buffer, 0, buffer.length);
        int rmsAmplitudeIndex = 0;
        float maxRmsAmplitude = 0;
        int len = buffer.length;
        for (int g = 0; g < spectrumBands; g++) {
            len /= 2;
            double rmsAmplitude = 0;
            int k, i;
            // Pass g reads len pairs and writes their means into the first half; for example, with
            // 512 samples pass 0 uses 256 pairs and pass 8 a single pair.
            for (k = 0, i = 0; k < len; k++, i += 2) {
                short a = buffer[i];
                short b = buffer[i + 1];
                rmsAmplitude += Math.pow(b - a, 2);
                short mean = (short) ((a + b) / 2);
                buffer[k] = mean;
            }
            float normRmsAmplitude = (float) Math.sqrt(rmsAmplitude / len);
            maxRmsAmplitude = Math.max(maxRmsAmplitude, normRmsAmplitude);
            dst[dstOffSet + rmsAmplitudeIndex++] = normRmsAmplitude;
        }
    }

    public int getSpectrumBands() {
        return spectrumBands;
    }

    public int getWindowSize() {
        return windowSize;
    }
}
