/*
 * Schedules one callback per subdivision across all of the session's measures, synced with the
 * sound, each reporting how far into its measure that tick falls.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.audio.SequencerTask
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import kotlin.math.roundToInt

suspend fun SequencerSession.scheduleCounting(
    subdivisionDuration: Duration = StandardDuration.EIGHTH,
    positionListener: (Float) -> Unit
) {
    val measureToSubdivisionRatio = timeController.timeSignature.measureDuration().partOfWhole() /
            subdivisionDuration.partOfWhole()
    // Rounding gives a whole number of ticks per measure; with eight per measure and two measures
    // the count is 16, and the inclusive range below schedules 17 ticks at 0, 0.125, … 2.0.
    val subdivisionsInMeasure = measureToSubdivisionRatio.roundToInt()
    val subdivisionsCount = subdivisionsInMeasure * measureCount
    (0..subdivisionsCount).forEach { i ->
        val positionInMeasure = i.toFloat() * measureCount / subdivisionsCount
        schedule(
            musicTime = positionInMeasure.toDouble(),
            task = RunnableSequencerTask.SyncWithSound {
                // Only the fraction within the measure is reported, so a tick at 1.5 gives 0.5 and
                // the closing tick at 2.0 gives 0.
                positionListener(positionInMeasure - positionInMeasure.toInt())
            }
        )
    }
}
