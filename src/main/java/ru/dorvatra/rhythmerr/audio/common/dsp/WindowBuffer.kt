/*
 * Keeps the latest windowSize samples of a stream in a buffer sixteen windows long, copying the
 * last window to the front when it fills, so getWindow copies a contiguous block without wrapping.
 */
package ru.dorvatra.rhythmerr.audio.common.dsp

class WindowBuffer(
    private val windowSize: Int,
    private val cursorOffset: Int
) {
    private val buffer = ShortArray(16 * windowSize)
    private var bufferPosition = 0
    /**
     * Starts windowSize minus cursorOffset behind the count of pushed samples; it grows by one per
     * sample and rewind never resets it.
     */
    private var cursorPosition = cursorOffset.toLong() - windowSize

    fun pushSample(sample: Short) {
        buffer[bufferPosition] = sample
        moveForward()
    }

    private fun moveForward() {
        bufferPosition++
        if (bufferPosition >= buffer.size) rewind()
        cursorPosition++
    }

    // Moves the last window to the start of the buffer and continues writing after it
    private fun rewind() {
        System.arraycopy(buffer, buffer.size - windowSize, buffer, 0, windowSize)
        bufferPosition = windowSize
    }

    fun getWindow(windowReceiver: ShortArray) {
        val startPosition = Math.max(0, bufferPosition - windowSize)
        System.arraycopy(buffer, startPosition, windowReceiver, 0, Math.min(windowReceiver.size, windowSize))
    }

    fun cursorPosition(): Long = cursorPosition
    fun windowSize(): Int = windowSize
}
