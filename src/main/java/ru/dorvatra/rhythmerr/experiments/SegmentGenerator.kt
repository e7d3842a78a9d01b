/*
 * Returns a random boolean segment, with true and false equally likely.
 */
package ru.dorvatra.rhythmerr.experiments

import java.util.Random

class SegmentGenerator {
    private val random = Random()

    fun randomBinarySegment() = random.nextBoolean()
}
