/*
 * Lists the exercise kinds, each with a skill-name string resource and a short code.
 */
package ru.dorvatra.rhythmerr.game.levels

import androidx.annotation.StringRes

import ru.dorvatra.rhythmerr.R

enum class ExerciseType(@StringRes val skillNameResId: Int, val shortName: String) {
    QUESTION_AND_ANSWER(R.string.exercise_type_question_and_answer, "QA"),
    SIGHT_READING(R.string.exercise_type_sight_reading, "SR")
}
