/*
 * Serializable wrapper around a set of rhythmic figures, so duplicate figures are dropped.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure

data class RhythmicFiguresSet(
    val figures: Set<RhythmicFigure>
) : Serializable
