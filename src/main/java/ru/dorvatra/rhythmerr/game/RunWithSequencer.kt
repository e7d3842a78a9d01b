/*
 * Runs the given block with this Sequencer as its receiver and returns the block's result.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.audio.Sequencer

suspend fun Sequencer.runWithSequencer(actionOnSequencer: suspend Sequencer.() -> Any?) = actionOnSequencer()
