package ru.dorvatra.rhythmerr.audio

data class PlaySoundTask(
    val sound: Sound,
    val volume: Float
)
