/*
 * Copies the single stored tempo into the question-and-answer tempo key, leaving the old key in
 * place.
 */
package ru.dorvatra.rhythmerr.persistence.migration

import ru.dorvatra.rhythmerr.persistence.Migrations
import ru.dorvatra.rhythmerr.persistence.Preferences

class StoreDifferentTemposForExerciseTypes : Migration {

  override fun upgradePreferences(migrations: Migrations) {
    val currentQuestionAndAnswerTempo = migrations
      .sharedPreferences()
      .getInt("current_level_tempo", -1)
      .takeIf { it > minNormalTempo }
    if (currentQuestionAndAnswerTempo != null) {
      migrations
        .sharedPreferences()
        .edit()
        .putInt(Preferences.CURRENT_TEMPO_FOR_EXERCISE_TYPE_PREFIX + "QUESTION_AND_ANSWER", currentQuestionAndAnswerTempo)
        .apply()
    }
  }

  companion object {
    /**
     * Stored tempos at or below this value are not migrated.
     */
    val minNormalTempo = 45
  }
}
