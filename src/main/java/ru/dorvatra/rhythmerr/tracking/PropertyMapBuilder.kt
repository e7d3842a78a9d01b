package ru.dorvatra.rhythmerr.tracking

import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager

object PropertyMapBuilder {

    fun exercisePattern(subscriptionManager: SubscriptionManager): EventProperties {
        val exercise = subscriptionManager.exercise
        // No properties are built unless figures has a value; without one the result is always
        // empty, even if statistics or progress are set.
        if (exercise.figures.lastValue != null) {
            var os = arrayOf<Pair<String, Any>>()
            (exercise.statistics.lastValue)?.let { statistics ->
                os += ("Correct Answers Count" to statistics.passCount)
                os += ("Wrong Answers Count" to statistics.failCount)
                os += ("Missed Answers Count" to statistics.missCount)
                os += ("Count of MIDI notes" to statistics.midiNoteCount)
            }
            // Each property is added only when its source has a last value, so any subset of these
            // keys may be present.
            exercise.progress.lastValue?.let { os += ("Pattern" to it.progress) }
            subscriptionManager.music.tempoBpm.lastValue?.let { os += ("Tempo" to it) }
            exercise.accuracyLevel.lastValue?.let { os += ("Accuracy level" to it.name) }
            exercise.result.lastValue?.let { os += ("Result" to it) }
            subscriptionManager.session.recommendContinuePracticeMin.lastValue?.let { os += ("Has time to practice" to it) }
            return EventProperties.properties(*os)
        }
        return EventProperties.empty;
    }
}
