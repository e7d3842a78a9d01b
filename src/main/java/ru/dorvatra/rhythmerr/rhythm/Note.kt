/*
 * A pitched beat that is always playable, pairing a Key with a Duration and printed as
 * key[symbol].
 */
package ru.dorvatra.rhythmerr.rhythm

data class Note(
    val key: Key,
    val duration: Duration
): Beat() {

    override fun playable(): Boolean =
        true

    override fun key(): Key =
        key

    override fun duration(): Duration =
        duration

    /**
     * Both notes must be at most an eighth, within the tolerance, and the partner must be
     * playable. An eighth with a 0.0625 note joins; a quarter with an eighth does not.
     */
    override fun joinableByBeamWith(beat: Beat): Boolean =
        beat.playable()
                && duration().isShorterOrEqualThan(StandardDuration.EIGHTH)
                && beat.duration().isShorterOrEqualThan(StandardDuration.EIGHTH)

    override fun toString(): String {
        val duration = duration.notationSymbol
        val spn = key.toString()
        return "$spn[$duration]"
    }
}
