/*
 * Builds small WAV byte arrays in memory and reads them back through WavFile as mono frames.
 * Integer and float formats are covered, as are an extra chunk before data, a data chunk cut
 * mid-frame and a compressed format that must be rejected.
 */
package ru.dorvatra.rhythmerr.audio.common

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class WavFileTest {

    private fun wav(format: Int, channels: Int, bits: Int, data: ByteArray, extraChunk: Boolean = false): ByteArray {
        // Bytes per frame; for 2 channels at 16 bits this is 2 × 16 / 8 = 4.
        val blockAlign = channels * bits / 8
        // 64 bytes leave room for the RIFF, fmt, LIST and data headers; the array is trimmed to
        // the written length at the end.
        val buffer = ByteBuffer.allocate(64 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(format.toShort()).putShort(channels.toShort())
            .putInt(44100).putInt(44100 * blockAlign).putShort(blockAlign.toShort()).putShort(bits.toShort())
        // The LIST chunk declares 3 bytes and is followed by one pad byte, since RIFF chunks are
        // padded to an even length; the reader has to skip both.
        if (extraChunk) buffer.put("LIST".toByteArray()).putInt(3).put(byteArrayOf(1, 2, 3, 0))
        buffer.put("data".toByteArray()).putInt(data.size).put(data)
        return buffer.array().copyOf(buffer.position())
    }

    private fun read(bytes: ByteArray) = WavFile(ByteArrayInputStream(bytes)).use { it.readAllFrames() }

    private fun samples(bytesPerSample: Int, vararg values: Number): ByteArray {
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Floats are stored by their IEEE bits and everything else as a 32-bit integer, before
        // being cut to bytesPerSample.
        values.forEach { if (it is Float) buffer.putFloat(it) else buffer.putInt(it.toInt()) }
        // Keeps the low bytesPerSample bytes of each little-endian value
        return ByteArray(values.size * bytesPerSample) { buffer.get(it / bytesPerSample * 4 + it % bytesPerSample) }
    }

    @Test
    fun mixesStereo16BitDownToMonoPastOtherChunks() {
        // Each stereo pair is averaged: 16384 / 32768 = 0.5, so (0.5 − 0.5) / 2 = 0, (0.5 + 0.5) /
        // 2 = 0.5, and two -32768 give -1.
        val frames = read(wav(1, 2, 16, samples(2, 16384, -16384, 16384, 16384, -32768, -32768), extraChunk = true))
        assertArrayEquals(doubleArrayOf(0.0, 0.5, -1.0), frames, 1e-9)
    }

    @Test
    fun reads8And24BitIntegersAndFloats() {
        // 8-bit samples are unsigned around 128: 0 gives -1, 128 gives 0, and 192 gives 64 / 128 =
        // 0.5.
        assertArrayEquals(doubleArrayOf(-1.0, 0.0, 0.5), read(wav(1, 1, 8, samples(1, 0, 128, 192))), 1e-9)
        // 24-bit full scale is 0x800000, so 0x200000 is 0.25 and -0x400000 is -0.5.
        assertArrayEquals(doubleArrayOf(0.25, -0.5), read(wav(1, 1, 24, samples(3, 0x200000, -0x400000))), 1e-9)
        assertArrayEquals(doubleArrayOf(0.75, -0.125), read(wav(3, 1, 32, samples(4, 0.75f, -0.125f))), 1e-9)
    }

    @Test
    fun keepsTheWholeFramesOfATruncatedDataChunk() {
        val bytes = wav(1, 2, 16, samples(2, 16384, 16384, 8192, 8192))
        // Dropping 2 bytes cuts the second 4-byte frame, so only the first frame (16384, 16384) is
        // kept, giving 0.5.
        assertArrayEquals(doubleArrayOf(0.5), read(bytes.copyOf(bytes.size - 2)), 1e-9)
    }

    @Test(expected = WavFile.WavFileException::class)
    fun rejectsCompressedFormats() {
        // Format code 2 is neither integer PCM (1) nor float (3), so reading must throw
        // WavFileException.
        read(wav(2, 1, 4, ByteArray(4)))
    }
}
