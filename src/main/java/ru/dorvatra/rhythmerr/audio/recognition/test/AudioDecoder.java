/*
 * Opens an audio file through Java Sound and converts its stream to 16-bit signed mono
 * little-endian PCM at the source sample rate. Each sample is passed in order to a SampleProcessor
 * callback. loadFileToBuffer uses the same path to collect the whole file into a short array. The
 * source stream is opened in the constructor and is released by close.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

import ru.dorvatra.rhythmerr.audio.common.AudioBuffer;

/**
 * Holds instance of audio format converter and exposes simple interface for processing any audio file (well supported by java)
 * with various processing functions through SampleProcessor callbacks.
 * Converted audio stream has format: PCM signed 16 bit mono little-endian, at the sample rate of the source file
 */
public class AudioDecoder implements Closeable {

    private final File audioFile;
    private final AudioInputStream in;
    private final int sampleRate;

    /**
     * Any failure to open or recognise the file is rethrown unchecked.
     */
    public AudioDecoder(File audioFile) {
        this.audioFile = audioFile;
        try {
            in = AudioSystem.getAudioInputStream(audioFile);
            // Truncated to an int, so 44100.0 becomes 44100.
            sampleRate = (int)in.getFormat().getSampleRate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int sampleRate() {
        return sampleRate;
    }

    /**
     * Reading consumes the source stream, so a second call starts where the first stopped. A frame
     * size of 2 bytes matches one 16-bit channel, and the frame rate equals the sample rate.
     */
    public void processAudio(SampleProcessor sampleProcessor) {
        try {
            AudioFormat srcFormat = in.getFormat();
            float sampleRate = srcFormat.getSampleRate();
            AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    sampleRate, 16, 1, 2, sampleRate, false);
            try (final AudioInputStream decodedInputStream = AudioSystem.getAudioInputStream(decodedFormat, in)) {
                processAudioStream(decodedInputStream, sampleProcessor);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void processAudioStream(AudioInputStream audioInputStream, SampleProcessor sampleProcessor)
            throws IOException, LineUnavailableException {
        System.out.printf("Processing file %s ...%n", audioFile.getName());
        AudioBuffer buffer = new AudioBuffer(4096);
        byte[] b = buffer.getBytes();
        int n = 0;
        int totalSamples = 0;
        // At end of stream read returns -1, which passes no samples and ends the loop; a read of 0
        // bytes just repeats.
        while (n >= 0) {
            n = audioInputStream.read(b, 0, b.length);
            // Only the whole samples among the n bytes just read are passed on.
            for (int i = 0; i < n / AudioBuffer.BYTES_PER_SAMPLE; i++) {
                int sample = buffer.getSample(i);
                sampleProcessor.processSample(sample);
                totalSamples++;
            }
        }
        audioInputStream.close();
        System.out.printf("Processed %d PCM samples from file%n%n", totalSamples);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Holds the whole file as boxed Integers before copying. shortValue keeps the low 16 bits of
     * each sample.
     */
    public short[] loadFileToBuffer() {
        final List<Integer> buffer = Lists.newArrayList();
        processAudio(new AudioDecoder.SampleProcessor() {
            @Override
            public void processSample(int sample) {
                buffer.add(sample);
            }
        });
        short[] result = new short[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            Integer b = buffer.get(i);
            result[i] = b.shortValue();
        }
        return result;
    }

    /**
     * Called once per decoded sample, in stream order.
     */
    public static interface SampleProcessor {
        void processSample(int sample);
    }

}
