package ru.dorvatra.rhythmerr.rhythm

import java.io.Serializable

/**
 * The sound a note is played with, such as Key("drum").
 */
data class Key(val name: String) : Serializable {
    /**
     * Prints the bare name, so Key("drum") shows as drum.
     */
    override fun toString(): String = name
}
