package ru.dorvatra.rhythmerr.audio.recognition;

/**
 * Поставщик детекторов аудио-событий в заданном потоке.
 */
public interface AudioEventDetectorSupplier {

    /**
     * Returns a new detector bound to sampleRate and listener.
     */
    AudioEventDetector create(int sampleRate, AudioEventListener listener);

}
