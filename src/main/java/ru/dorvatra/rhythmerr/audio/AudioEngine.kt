/*
 * Audio engine contract: sample rate, buffer size, suspend lifecycle, sequencer.
 */
package ru.dorvatra.rhythmerr.audio

interface AudioEngine {
    val sampleRate: Int
    val bufferSize: Int

    suspend fun init()
    suspend fun release()

    val sequencer: Sequencer
}
