package ru.dorvatra.rhythmerr.audio.recognition;

/**
 * Receives events found by a detector, on the thread that feeds samples to it.
 */
public interface AudioEventListener {

    /**
     * Обнаружено аудио-событие.
     *
     * @param event описание события
     */
    void onEventDetected(Event event);

}
