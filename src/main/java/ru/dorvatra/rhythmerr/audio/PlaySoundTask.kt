/*
 * Pairs a sound with a playback volume; soundTask is a shorthand constructor.
 */
package ru.dorvatra.rhythmerr.audio

data class PlaySoundTask(
    val sound: Sound,
    val volume: Float
)

fun soundTask(sound: Sound, volume: Float) = PlaySoundTask(sound, volume)
