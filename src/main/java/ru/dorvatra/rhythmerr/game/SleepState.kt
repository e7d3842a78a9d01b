/*
 * Game state that only holds a RhythmGame serializable state.
 */
package ru.dorvatra.rhythmerr.game

class SleepState(val serializableState: RhythmGame.SerializableState) : GameState() {

}
