/*
 * Collects the channels that one exercise publishes, from count-in and progress to statistics,
 * with every channel bound to the same SubscriptionManager. The value channels here are created
 * without explicit starting values. Pattern-related channels sit in a nested
 * ExercisePatternChannelsHolder that shares that manager.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.AnswerResult
import ru.dorvatra.rhythmerr.game.Mistake
import ru.dorvatra.rhythmerr.game.Statistics
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.SubSkillResolution
import ru.dorvatra.rhythmerr.game.subscriptions.ChannelsHolder
import ru.dorvatra.rhythmerr.game.subscriptions.MessageChannel
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.booleanChannel
import ru.dorvatra.rhythmerr.game.subscriptions.channel
import ru.dorvatra.rhythmerr.game.subscriptions.commandsChannel

class ExerciseChannelsHolder(
    manager: SubscriptionManager,
) : ChannelsHolder {
    val showCountIn = booleanChannel(manager)
    val progress = channel<Progress>(manager)
    val exerciseType = channel<ExerciseType>(manager)
    val accuracyLevel = channel<AccuracyManager.AccuracyLevel>(manager)
    val figures = channel<RhythmicFiguresSet>(manager)
    /**
     * Built as MessageChannel.Values with sendEqualUpdate set to true, unlike the channel() helper used
     * for the other values here.
     */
    val result = MessageChannel.Values<SubSkillResolution>(manager, sendEqualUpdate = true)
    val statistics = channel<Statistics>(manager)
    val showTempo = booleanChannel(manager)
    val padEnabled = booleanChannel(manager)
    /**
     * Answer results and, below, mistakes go through commandsChannel rather than channel(), unlike
     * the state values above.
     */
    val answerResult = commandsChannel<AnswerResult>(manager)
    /**
     * The nested holder receives the same manager, so its pattern channels are registered
     * alongside these.
     */
    val patterns = ExercisePatternChannelsHolder(manager)
    val mistakes = commandsChannel<Mistake>(manager)
}
