/*
 * Holds the pattern display channels for an exercise. The current pattern and the user answer may
 * be null, and currentAndNextPattern carries both patterns in one PatternSequence value.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.game.UserAnswerReview
import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.channel
import ru.dorvatra.rhythmerr.game.subscriptions.intChannel
import ru.dorvatra.rhythmerr.rhythm.Pattern

class ExercisePatternChannelsHolder(
    manager: SubscriptionManager
) : ChannelsHolder {
    val cursorType = intChannel(manager)
    val currentPattern = channel<Pattern?>(manager)
    val currentAndNextPattern = channel<PatternSequence>(manager)
    val userAnswer = channel<UserAnswerReview?>(manager)
    /**
     * Starts at -1, below any valid list index.
     */
    val currentNoteIndex = intChannel(manager, -1)
    /**
     * The transition length is in milliseconds, starting at 200.
     */
    val transitionDurationMs = intChannel(manager, 200)
}
