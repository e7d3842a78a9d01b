package ru.dorvatra.rhythmerr.persistence.migration

import ru.dorvatra.rhythmerr.persistence.Migrations
import ru.dorvatra.rhythmerr.tracking.Category

/**
 * Checks whether
 *
 * * the player is not in the experiment segment
 * * the current skill was the last one
 *
 * and sends an event to analytics
 */
class TrackNewLevelsAfter85IfAchieved: Migration {
  override fun upgradePreferences(migrations: Migrations) {
    val twoTriadLevelGroupSegmentValue = migrations.preferences().getABTestSegmentValue("Experiment: \u0421\u043e\u0447\u0435\u0442\u0430\u043d\u0438\u044f \u0442\u0440\u0438\u043e\u043b\u0435\u0439 \u0441 8\u043c\u0438 \u0438 16\u043c\u0438")
    // A missing segment value counts as not being in the segment.
    val twoTriadSegmentIsUsedNow =  twoTriadLevelGroupSegmentValue ?: false
    // The exact string match means any change to the skill id format stops this event from firing.
    val currentSkillWasTheLast = migrations.preferences().currentSkillString == "SIGHT_READING(figures=[F6, F15, F16, F17]@3/4)"
    if (!twoTriadSegmentIsUsedNow && currentSkillWasTheLast) {
      migrations.tracker().trackEvent(Category.ACTIVATION, "Got new levels when on last level")
    }
  }
}
