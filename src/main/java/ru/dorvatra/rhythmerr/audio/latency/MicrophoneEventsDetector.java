/*
 * Captures mono 16-bit microphone audio at 44100 Hz and passes every recorded sample, in order, to
 * the subclass's processSample on a background thread. init sizes the buffer from the platform
 * minimum, starts recording, and launches the worker only if recording is active. The worker loops
 * only while recording lasts, so stopping the recorder in release also ends the loop. If recording
 * does not start, an error goes to the application tracker and no thread is created.
 */
package ru.dorvatra.rhythmerr.audio.latency;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ru.dorvatra.rhythmerr.Application;
import ru.dorvatra.rhythmerr.audio.common.AudioBuffer;
import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator;
import ru.dorvatra.rhythmerr.audio.recognition.AudioEventListener;
import ru.dorvatra.rhythmerr.tracking.EventProperties;

public abstract class MicrophoneEventsDetector {
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    static final int SAMPLE_RATE_HZ = 44_100;
    static final SampleRateCalculator sampleRateCalculator = new SampleRateCalculator(SAMPLE_RATE_HZ);
    private AudioRecord audioRecord;
    private int bufferSizeInSamples;
    final AudioEventListener listener;

    MicrophoneEventsDetector(AudioEventListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener missed");
        this.listener = listener;
    }

    public void init() {
        // getMinBufferSize returns bytes. Dividing by BYTES_PER_SAMPLE gives the length of the
        // short array the worker reads into; for example, 3528 bytes give 1764 samples.
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSizeInBytes);
        bufferSizeInSamples = bufferSizeInBytes / AudioBuffer.BYTES_PER_SAMPLE;

        // Start separate thread to read audio
        if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.startRecording();
            if (isAudioCaptureActive()) {
                Thread recorderThread = new Thread(new AudioThreadWorker());
                recorderThread.start();

                return;
            }
            // Reached when startRecording did not put the recorder into the recording state.
            Application.Companion.getInstance().getTracker()
                    .trackError("Unable to capture audio for calibration", null, EventProperties.Companion.getEmpty());
        }
    }

    private class AudioThreadWorker implements Runnable {
        @Override
        public void run() {
            // Allocated once per thread and reused for every read.
            short[] audioBuffer = new short[MicrophoneEventsDetector.this.bufferSizeInSamples];
            while (isAudioCaptureActive()) {
                // read can return fewer samples than asked, or a negative error code; in that case
                // the loop below runs zero times.
                int samplesRead = audioRecord.read(audioBuffer, 0, MicrophoneEventsDetector.this.bufferSizeInSamples);
                for (int sample = 0; sample < samplesRead; sample++) {
                    short pcmSample = audioBuffer[sample];
                    processSample(pcmSample);
                }
            }
        }
    }

    /**
     * Runs on the worker thread rather than the thread that called init, so any state it shares
     * with other threads is touched from two threads.
     */
    protected abstract void processSample(short pcmSample);

    /**
     * audioRecord is null before init, so this is false until a recorder exists.
     */
    boolean isAudioCaptureActive() {
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    long samplesToMs(long samples) {
        return sampleRateCalculator.samplesToMs(samples);
    }

    /**
     * Does nothing if init was never called. After stop, the worker's loop condition becomes
     * false.
     */
    public void release() {
        if (audioRecord != null) {
            if (isAudioCaptureActive()) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }
}
