/*
 * Reads a stored rhythmic figure name from shared preferences and, when the injected roadmap has a
 * matching skill, makes that skill the roadmap's current skill. upgradePreferences parses the name
 * into a RhythmicFigure and hands it to findSkillForFigure, which picks the first
 * question-and-answer skill in the default time signature whose figure notations, joined with ",
 * ", equal the figure's notation. Any exception raised while parsing or matching is recorded with
 * Crashlytics instead of failing the migration.
 */
package ru.dorvatra.rhythmerr.persistence.migration

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.persistence.Migrations
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

/**
 * Migrates user's current rhythmic figure to currently played skill
 */
class CurrentFigureToSkills : Migration, KoinComponent {
  val roadmap by inject<Roadmap>()

  override fun upgradePreferences(migrations: Migrations) {
    val currentRhythmicFigure = migrations.sharedPreferences().getString(CURRENT_RHYTHMIC_FIGURE, null)
    if (currentRhythmicFigure != null) {
      try {
        // valueOf throws for a name that is not a RhythmicFigure constant; the catch records it
        // and the current skill stays unchanged.
        val rhythmicFigure = RhythmicFigure.valueOf(currentRhythmicFigure)
        val skill = findSkillForFigure(rhythmicFigure)
        // When no skill matches, the roadmap keeps its current skill.
        if (skill != null) {
          roadmap.currentSkill = skill
        }
      } catch (ex: Exception) {
        FirebaseCrashlytics.getInstance().recordException(ex)
      }
    }
  }

  internal fun findSkillForFigure(rhythmicFigure: RhythmicFigure): Skill? {
    val figureNotation = rhythmicFigure.patternNotation
    return roadmap
      .skillsList
      .firstOrNull {
        val isNotationFromQuestionAndAnswer = it.timeSignature == TimeSignature.DEFAULT && it.type == ExerciseType.QUESTION_AND_ANSWER
        val skillNotation = it.figures.map { it.patternNotation }.joinToString(", ")
        // A skill with figures notated "a" and "b" yields "a, b" and "b, a", so either order
        // matches; with three or more figures only the exact or fully reversed order matches.
        val reverseSkillNotation = it.figures.reversed().map { it.patternNotation }.joinToString(", ")
        return@firstOrNull isNotationFromQuestionAndAnswer &&
          setOf(skillNotation, reverseSkillNotation).contains(figureNotation)
      }
  }

  private companion object {
    val CURRENT_RHYTHMIC_FIGURE = "current_rhythmic_figure"
  }
}
