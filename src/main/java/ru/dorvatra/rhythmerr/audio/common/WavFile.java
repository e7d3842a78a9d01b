package ru.dorvatra.rhythmerr.audio.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a PCM WAV (RIFF) stream: 8, 16, 24 or 32-bit integer samples or 32-bit float ones, in any
 * number of channels. The header is read by the constructor, the samples by readAllFrames.
 */
public class WavFile implements Closeable {

    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_IEEE_FLOAT = 3;
    /**
     * WAVE_FORMAT_EXTENSIBLE: the real format code is the start of the sub-format GUID.
     */
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final DataInputStream in;
    private int numChannels;
    private int bytesPerSample;
    private boolean isFloat;
    /**
     * Size of the data chunk in bytes, as the header gives it.
     */
    private long dataSize;

    public WavFile(InputStream inputStream) throws IOException, WavFileException {
        in = new DataInputStream(inputStream);
        readHeader();
    }

    private void readHeader() throws IOException, WavFileException {
        if (!"RIFF".equals(readChunkId())) {
            throw new WavFileException("Not a RIFF file");
        }
        // The RIFF size is not used; reading is bounded by the data chunk's own size.
        readUInt32();
        if (!"WAVE".equals(readChunkId())) {
            throw new WavFileException("Not a WAVE file");
        }
        boolean hasFormat = false;
        while (true) {
            // Chunks are read until "data"; a stream that ends first throws EOFException from
            // readFully.
            String chunkId = readChunkId();
            long chunkSize = readUInt32();
            if ("data".equals(chunkId)) {
                if (!hasFormat) {
                    throw new WavFileException("Data chunk comes before the format chunk");
                }
                dataSize = chunkSize;
                return;
            }
            long skip = chunkSize + (chunkSize & 1); // chunks are padded to an even size
            if ("fmt ".equals(chunkId)) {
                // readFormat consumed 16 or 26 bytes, so only the rest and any pad byte are
                // skipped; an 18-byte chunk skips 2.
                skip -= readFormat(chunkSize);
                hasFormat = true;
            }
            skipFully(skip);
        }
    }

    /**
     * @return the number of bytes of the chunk read
     */
    private int readFormat(long chunkSize) throws IOException, WavFileException {
        if (chunkSize < 16) {
            throw new WavFileException("Format chunk too short");
        }
        int format = readUInt16();
        numChannels = readUInt16();
        readUInt32(); // sample rate
        readUInt32(); // byte rate
        int blockAlign = readUInt16();
        int bitsPerSample = readUInt16();
        int bytesRead = 16;
        // Skips extension size, valid bits and channel mask (8 bytes); the next 2 are the
        // sub-format's code. Shorter chunks keep 0xFFFE and are refused.
        if (format == FORMAT_EXTENSIBLE && chunkSize >= 40) {
            skipFully(8); // extension size, valid bits and channel mask
            format = readUInt16();
            bytesRead += 10;
        }
        if (format != FORMAT_PCM && format != FORMAT_IEEE_FLOAT) {
            throw new WavFileException("Unsupported format " + format);
        }
        isFloat = format == FORMAT_IEEE_FLOAT;
        // Bits round up to whole bytes: 12 bits give 2, 24 give 3.
        bytesPerSample = (bitsPerSample + 7) / 8;
        // readAllFrames steps by numChannels * bytesPerSample, so blockAlign must match it.
        if (numChannels == 0 || (isFloat ? bytesPerSample != 4 : bytesPerSample < 1 || bytesPerSample > 4)
                || blockAlign != numChannels * bytesPerSample) {
            throw new WavFileException("Unsupported layout: " + numChannels + " channels, "
                    + bitsPerSample + " bits" + (isFloat ? " float" : "") + ", block of " + blockAlign);
        }
        return bytesRead;
    }

    /**
     * Reads the rest of the stream, up to the end of the data chunk, and returns one sample per
     * frame: the mean of its channels, in -1..1. A data chunk cut short gives the whole frames it
     * holds.
     */
    public double[] readAllFrames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long remaining = dataSize;
        int count;
        // The min keeps each read within the buffer and the data chunk; the loop also ends when
        // the stream does.
        while (remaining > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
            bytes.write(buffer, 0, count);
            remaining -= count;
        }
        byte[] data = bytes.toByteArray();
        int frameSize = numChannels * bytesPerSample;
        // A trailing partial frame is dropped: 10 bytes of 16-bit stereo give 2 frames.
        double[] frames = new double[data.length / frameSize];
        int offset = 0;
        for (int frame = 0; frame < frames.length; frame++) {
            double sum = 0;
            for (int channel = 0; channel < numChannels; channel++) {
                sum += sampleAt(data, offset);
                offset += bytesPerSample;
            }
            frames[frame] = sum / numChannels;
        }
        return frames;
    }

    private double sampleAt(byte[] data, int offset) {
        if (bytesPerSample == 1) {
            // 8-bit samples are unsigned, centred on 128
            return ((data[offset] & 0xFF) - 128) / 128.0;
        }
        // Little-endian; the top byte keeps its sign
        int value = data[offset + bytesPerSample - 1];
        for (int i = bytesPerSample - 2; i >= 0; i--) {
            // For example, 24-bit bytes 00 00 80 give -8388608, which reads as -1.0.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        if (isFloat) {
            return Float.intBitsToFloat(value);
        }
        // The divisor is 2^(bits - 1), as a long so 32 bits fit: 16-bit -32768 gives -1.0.
        return value / (double) (1L << (8 * bytesPerSample - 1));
    }

    private String readChunkId() throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    private int readUInt16() throws IOException {
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    private long readUInt32() throws IOException {
        return readUInt16() | (long) readUInt16() << 16;
    }

    private void skipFully(long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end; reading one byte always advances or throws, so the
            // loop ends.
            if (skipped <= 0) {
                in.readUnsignedByte(); // throws EOFException at the end of the stream
                skipped = 1;
            }
            count -= skipped;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public static class WavFileException extends Exception {
        public WavFileException(String message) {
            super(message);
        }
    }
}
