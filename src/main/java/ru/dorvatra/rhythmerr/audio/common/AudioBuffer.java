package ru.dorvatra.rhythmerr.audio.common;

import java.util.Arrays;

/**
 * Свёрнутое в байты множество отсчётов PCM16.
 *
 * Само по себе хранилище байтов остаётся «голым» массивом, но предоставляет
 * методы для удобной записи / чтения PCM16-сэмплов.
 */
public class AudioBuffer {

    /**
     * Байты под хранение аудио-отсчётов.
     */
    private final byte[] bytes;

    /**
     * Wraps the given array without copying, so later writes through this buffer show up in the
     * caller's array and the other way round.
     */
    public AudioBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Java zero-fills new arrays, so a fresh buffer of size bytes starts as silence.
     */
    public AudioBuffer(int size) {
        this(new byte[size]);
    }

    /**
     * Доступ к сохранённым байтам напрямую, для передачи в аудио-систему.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Записать отсчёт PCM16 (little-endian) по номеру отсчёта.
     */
    public void setSample(int i, int sample) {
        // Sample i occupies bytes 2i and 2i+1. An i past samplesCount() throws
        // ArrayIndexOutOfBoundsException.
        int index = i * BYTES_PER_SAMPLE;
        // Low byte first (little-endian). Bits above 16 are dropped, so 40000 is stored as -25536.
        bytes[index] = (byte) (sample & 0xFF);
        bytes[index + 1] = (byte) ((sample >> 8) & 0xFF);
    }

    public int getSample(int i) {
        int index = i * BYTES_PER_SAMPLE;
        // The high byte stays signed, so its shift carries the sign. The low byte is masked so it
        // is not sign-extended. Bytes 0xFF,0xFF give -1, and 0x00,0x80 give -32768.
        return (bytes[index + 1] << 8) | (bytes[index] & 0xFF);
    }

    public static final int BYTES_PER_SAMPLE = 2;

    /**
     * Записать «голую» тишину в указанную часть буфера.
     */
    public void fillWithSilence(int fromByte, int untilByte) {
        // Takes byte offsets, not sample indexes. untilByte is exclusive.
        Arrays.fill(bytes, fromByte, untilByte, (byte) 0);
    }

    /**
     * Размер буфера в байтах.
     */
    public int bytesCount() {
        return bytes.length;
    }

    /**
     * Размер буфера в аудио-отсчётах PCM16.
     */
    public int samplesCount() {
        // An odd trailing byte is not counted as a sample.
        return bytes.length / BYTES_PER_SAMPLE;
    }

}
