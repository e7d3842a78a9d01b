/*
 * Creates the game states used for the main transitions. runLesson picks the lesson state by
 * exercise type, and question-and-answer lessons start with a count-in state that wraps the
 * exercise state.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.game.levels.ExerciseType

class StateFactory {

    fun runLesson(mode: ExerciseMode): GameState = when (mode.type) {
        ExerciseType.SIGHT_READING -> {
            SightReadingState()
        }
        ExerciseType.QUESTION_AND_ANSWER -> {
            CountInState(QuestionAndAnswerExerciseState())
        }
    }

    fun showRoadmap(): RoadmapState = RoadmapState()

    fun openLesson(): GameState = StartExerciseState()

    fun initial(): GameState = InitialState()

    fun calibrate(): GameState = LatencyCalibrationState()
}
