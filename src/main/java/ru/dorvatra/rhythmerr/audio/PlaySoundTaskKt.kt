@file:JvmName("PlaySoundTaskKt")

package ru.dorvatra.rhythmerr.audio

/**
 * Shorthand for building a PlaySoundTask from scheduling code.
 */
fun soundTask(sound: Sound, volume: Float) = PlaySoundTask(sound, volume)
