/*
 * Turns old per-level completion flags into a stored current rhythmic figure, but only when no
 * figure is stored yet. It walks MAPPING, reads the "level_complete_<level>" flag for each key,
 * and keeps the figure paired with the last completed level in the map's order. If any level was
 * completed, it writes that figure's name under the current figure key and reports the migrated
 * progress through the tracker.
 */
package ru.dorvatra.rhythmerr.persistence.migration

import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.persistence.Migrations
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties

class LevelsToExerciseMigration : Migration {

  override fun upgradePreferences(migrations: Migrations) {
    val sharedPreferences = migrations.sharedPreferences()
    // An already stored figure skips the whole migration, so a later run never overwrites it.
    if (sharedPreferences.getString(CURRENT_RHYTHMIC_FIGURE, null) == null) {
      // Check for finished levels, set new current rhythmic figure
      var maxFinishedLevel: String? = null
      // The F1 default is never written on its own, because a write needs maxFinishedLevel, which
      // is set only together with currentFigure.
      var currentFigure: RhythmicFigure = RhythmicFigure.F1
      // mapOf keeps declaration order, so the last completed entry in that order wins; if "INTRO"
      // and "F2_SIZE_3_4" are both complete, the stored figure is F4.
      for ((level, figure) in MAPPING.entries) {
        if (sharedPreferences.getBoolean("level_complete_$level", false)) {
          maxFinishedLevel = level
          currentFigure = figure
        }
      }
      if (maxFinishedLevel != null) {
        sharedPreferences.edit().putString(CURRENT_RHYTHMIC_FIGURE, currentFigure.name).apply()
        migrations.tracker().trackEvent(
          Category.MIGRATION,
          "Migrated user progress",
          EventProperties(mapOf(
            "Max finished level" to maxFinishedLevel,
            "Current figure" to currentFigure
          ))
        )
      }
    }
  }

  companion object {
    private const val CURRENT_RHYTHMIC_FIGURE = "current_rhythmic_figure"
    /**
     * Keys become the suffix of "level_complete_" preference keys; reordering entries changes
     * which figure wins when several levels are complete.
     */
    private val MAPPING = mapOf(
      "INTRO" to RhythmicFigure.F1,
      "F1_WITH_PAUSES_B" to RhythmicFigure.F2,
      "F2_SIZE_3_4" to RhythmicFigure.F4,
      "FREE_COMBO" to RhythmicFigure.F5,
      "F2_F1_SIZE_3_4_COMBO" to RhythmicFigure.F6,
      "F6_WITH_PAUSES_B" to RhythmicFigure.F7,
      "F7_F6_3_4_COMBO" to RhythmicFigure.F8,
      "F8_F6_3_4_COMBO" to RhythmicFigure.TRIPLET,
      "TRIPLETS_WITH_PAUSES_B" to RhythmicFigure.TRIPLET_23,
      "TRIPLETS_23_WITH_PAUSES_B" to RhythmicFigure.TRIPLET_13,
      "TRIPLETS_13_WITH_PAUSES_B" to RhythmicFigure.TRIPLET_12,
      "TRIPLETS_COMBO_12_3_4" to RhythmicFigure.TRIPLET_2,
      "TRIPLETS_2_WITH_PAUSES_B" to RhythmicFigure.TRIPLET_3,
      "TRIPLETS_COMBO_3_3_4" to RhythmicFigure.F9,
      "F6_F9_COMBO" to RhythmicFigure.F10,
      "COMBO_13" to RhythmicFigure.HALF_TRIPLET_INTRO,
      "HALF_TRIPLETS_INTRO" to RhythmicFigure.HALF_TRIPLET,
      "HALF_TRIPLETS" to RhythmicFigure.F11,
      "F6_F11_COMBO_3_4" to RhythmicFigure.F12,
      "F6_F12_COMBO_5_4" to RhythmicFigure.F13,
      "F6_F13_COMBO_3_4" to RhythmicFigure.F14,
      "F6_F14_COMBO_5_4" to RhythmicFigure.F15,
      "F6_F15_COMBO" to RhythmicFigure.F16,
      "F16_WITH_PAUSES_B" to RhythmicFigure.F17,
    )
  }
}
