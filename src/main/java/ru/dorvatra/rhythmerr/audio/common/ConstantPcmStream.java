/*
 * Produces a PCM stream of a set length filled with one repeated byte, generating the bytes on
 * demand instead of storing them. Each read is clipped so the total never passes lengthInSamples
 * times the default format's bytes per sample; after that, read returns -1. Calling close ends the
 * stream early.
 */
package ru.dorvatra.rhythmerr.audio.common;

import java.util.Arrays;

/**
 * Последовательность тишины определённого размера или заданного значения,
 * не требующая для этого наличия соответствующего набора байтов.
 */
public class ConstantPcmStream extends PcmStream {

    private final int lengthInSamples;
    private boolean eos;
    private int bytesRead;
    private int value;

    public static ConstantPcmStream newInfiniteSilence() {
        // Integer.MAX_VALUE samples acts as an unending stream. The byte limit is computed in long
        // inside read, so it does not overflow.
        return new ConstantPcmStream((byte) 0, Integer.MAX_VALUE);
    }

    public ConstantPcmStream(int value, int lengthInSamples) {
        // The int is narrowed to its low byte, so a non-zero value fills both bytes of every
        // sample.
        this((byte) value, lengthInSamples);
    }

    public ConstantPcmStream(byte value, int lengthInSamples) {
        this.lengthInSamples = lengthInSamples;
        this.value = value;
    }

    @Override
    public PcmFormat getFormat() {
        return PcmFormat.DEFAULT;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (eos()) {
            return -1;
        }
        long bps = getFormat().getBytesPerSample();
        // Example: lengthInSamples 3 at 2 bytes per sample gives a 6-byte limit. After 4 bytes are
        // read, a request for 10 is cut to 2, and the next call returns -1.
        if ((long) bytesRead + len > lengthInSamples * bps) {
            len = (int) (lengthInSamples * bps - bytesRead);
        }
        Arrays.fill(b, off, off + len, (byte) value);
        bytesRead += len;
        return len;
    }

    @Override
    public void close() {
        eos = true;
    }

    private boolean eos() {
        if (eos) {
            return true;
        }
        return bytesRead / getFormat().getBytesPerSample() >= lengthInSamples;
    }

}
