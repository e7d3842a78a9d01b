/*
 * Detector factories; the single constant DEEP_LEARNING builds a SoundAnalyserDrivenByDeepLearning
 * for the given sample rate and listener.
 */
package ru.dorvatra.rhythmerr.audio.recognition;

import ru.dorvatra.rhythmerr.audio.recognition.nn.SoundAnalyserDrivenByDeepLearning;

public enum AudioEventDetectorFactory implements AudioEventDetectorSupplier {
    DEEP_LEARNING() {
        @Override
        public AudioEventDetector create(int sampleRate, AudioEventListener listener) {
            return new SoundAnalyserDrivenByDeepLearning(sampleRate, listener);
        }
    }
}
