/*
 * Holds the shared experiment-name prefix and the one segment generator.
 */
package ru.dorvatra.rhythmerr.experiments

object ABTesting {
    val experimentNamePrefix: String = "Experiment: "

    val segmentGenerator = SegmentGenerator()
}
