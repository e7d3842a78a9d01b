package ru.dorvatra.rhythmerr.audio.recognition;

import ru.dorvatra.rhythmerr.audio.common.SampleRateCalculator;

/**
 * Base for detectors that take samples one by one and report events through the listener.
 */
public abstract class AudioEventDetector {

    private long position;
    private final SampleRateCalculator sampleRateCalculator;

    private final AudioEventListener eventListener;

    public AudioEventDetector(AudioEventListener eventListener, int sampleRate) {
        this.eventListener = eventListener;
        this.sampleRateCalculator = new SampleRateCalculator(sampleRate);
    }

    /**
     * Подать сюда семпл-короткое для проверки детектором.
     *
     * @param sample 16-битовое значение амплитуды аудио
     */
    final public void processSample(short sample) {
        // push runs before the increment, so inside push, position() is the index of the current
        // sample.
        push(sample);
        // Counts every sample ever fed in. It never resets, so event sample numbers grow for the
        // whole stream.
        position++;
    }

    protected abstract void push(short sample);

    protected int sampleRate() {
        return sampleRateCalculator.sampleRate();
    }

    /**
     * Текущая позиция внутри аудио-потока.
     *
     * @return сколько отсчётов обработано на данный момент
     */
    public long position() {
        return position;
    }

    public SampleRateCalculator sampleRateCalculator() {
        return sampleRateCalculator;
    }

    /**
     * Выполнить оповещение подключённого слушателя о том, что в аудио-потоке
     * обнаружено событие заданного типа.
     *
     * @param event аудио-событие (удар, сигнал или шум)
     */
    protected void notifyListenerAboutEvent(Event event) {
        // A null listener is allowed here. Events are then dropped.
        if (null != eventListener) {
            eventListener.onEventDetected(event);
        }
    }

}
