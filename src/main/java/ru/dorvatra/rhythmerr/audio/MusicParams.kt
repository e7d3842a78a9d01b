/*
 * Serializable musical settings, a time signature and a tempo that defaults to 60 BPM.
 */
package ru.dorvatra.rhythmerr.audio

import java.io.Serializable

import ru.dorvatra.rhythmerr.rhythm.TimeSignature

data class MusicParams(
    val timeSignature: TimeSignature = TimeSignature.DEFAULT,
    val tempoBpm: Int = 60
) : Serializable
