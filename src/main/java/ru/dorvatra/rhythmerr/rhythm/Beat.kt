/*
 * Sealed base for the beat kinds: each one reports playability, key, duration and beaming, and
 * partOfWhole delegates to its duration.
 */
package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable

sealed class Beat: Serializable {

    abstract fun playable(): Boolean
    abstract fun duration(): Duration
    abstract fun key(): Key?

    abstract fun joinableByBeamWith(beat: Beat): Boolean

    fun partOfWhole() = duration().partOfWhole()

}
