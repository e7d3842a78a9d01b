/*
 * If the stored current skill ID is one of REMOVED_SKILL_IDS, it is replaced with
 * FALLBACK_SKILL_ID; any other ID is left untouched.
 */
package ru.dorvatra.rhythmerr.persistence.migration

import ru.dorvatra.rhythmerr.persistence.Migrations

class RemoveEasySightReadingSkills : Migration {
  override fun upgradePreferences(migrations: Migrations) {
    val sharedPreferences = migrations.sharedPreferences()
    val skillIdString = sharedPreferences.getString(CURRENT_SKILL, null)
    // A missing ID short-circuits to false, so nothing is written.
    val removedSkill = skillIdString != null && REMOVED_SKILL_IDS.contains(skillIdString)
    if (removedSkill) {
      migrations
        .sharedPreferences()
        .edit()
        .putString(CURRENT_SKILL, FALLBACK_SKILL_ID)
        .apply()
    }
  }

  private companion object {
    val CURRENT_SKILL = "current_skill"
    val FALLBACK_SKILL_ID = "SIGHT_READING(figures=[F1, F2]@4/4)"
    val REMOVED_SKILL_IDS = setOf(
      "SIGHT_READING(figures=[F1]@4/4)",
      "SIGHT_READING(figures=[F2]@4/4)"
    )
  }
}
