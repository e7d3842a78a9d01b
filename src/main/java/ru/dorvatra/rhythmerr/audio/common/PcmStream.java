package ru.dorvatra.rhythmerr.audio.common;

import java.io.InputStream;

/**
 * InputStream of raw PCM bytes that also reports its format.
 */
public abstract class PcmStream extends InputStream {

    public abstract PcmFormat getFormat();

    /**
     * Один байт прочитать не получится. PCM-формат формирует байты парами,
     * отображая двухбайтовый целочисленный аудио-отсчёт.
     */
    @Override
    public int read() {
        // Callers must use the array read(byte[], int, int).
        throw new UnsupportedOperationException();
    }

}
