/*
 * A silent, keyless beat that never plays or beams and prints as rest(symbol); its duration still
 * advances timeline time.
 */
package ru.dorvatra.rhythmerr.rhythm

data class Rest(
    val duration: Duration
): Beat() {

    override fun playable(): Boolean =
        false

    override fun duration(): Duration =
        duration

    override fun key(): Key? =
        null

    override fun joinableByBeamWith(beat: Beat): Boolean =
        false

    override fun toString(): String =
        "rest(${duration.notationSymbol})"
}
