/*
 * Turns the latest values cached on the subscription manager's exercise, music and session streams
 * into properties for an analytics event, returning the empty set when no figures have been
 * published.
 */
package ru.dorvatra.rhythmerr.tracking

import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager

object PropertyMapBuilder {

    fun exercisePattern(subscriptionManager: SubscriptionManager): EventProperties {
        val exercise = subscriptionManager.exercise
        // Only the presence of figures decides between the two results; each other property is
        // added only when its stream holds a last value, so keys can be missing in any
        // combination.
        if (exercise.figures.lastValue != null) {
            var properties = arrayOf<Pair<String, Any>>()
            (exercise.statistics.lastValue)?.let { statistics ->
                properties += ("Correct Answers Count" to statistics.passCount)
                properties += ("Wrong Answers Count" to statistics.failCount)
                properties += ("Missed Answers Count" to statistics.missCount)
                properties += ("Count of MIDI notes" to statistics.midiNoteCount)
            }
            exercise.progress.lastValue?.let { properties += ("Pattern" to it.progress) }
            subscriptionManager.music.tempoBpm.lastValue?.let { properties += ("Tempo" to it) }
            exercise.accuracyLevel.lastValue?.let { properties += ("Accuracy level" to it.name) }
            exercise.result.lastValue?.let { properties += ("Result" to it) }
            subscriptionManager.session.recommendContinuePracticeMin.lastValue?.let { properties += ("Has time to practice" to it) }
            // The spread passes the collected pairs in insertion order.
            return EventProperties.properties(*properties)
        }
        return EventProperties.empty;
    }
}
