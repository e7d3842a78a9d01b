/*
 * Serializable record of one exercise run: its mode, overall and current-pattern statistics, and
 * an outcome starting as INTERRUPTED.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

data class ExerciseContext(
    var mode: ExerciseMode,
    val exerciseStatistics: Statistics = Statistics(),
    val currentPatternStatistics: Statistics = Statistics(),
    var result: Result = Result.INTERRUPTED
) : Serializable {
    enum class Result {
        INTERRUPTED,
        COMPLETED,
        FAILED
    }
}
