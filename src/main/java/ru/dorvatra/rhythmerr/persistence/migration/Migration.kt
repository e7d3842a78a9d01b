package ru.dorvatra.rhythmerr.persistence.migration

import ru.dorvatra.rhythmerr.persistence.Migrations

/**
 * Contains logic for upgrading stored preferences.
 */
interface Migration {
  /**
   * Reads and rewrites stored values through the given Migrations; each step decides for itself
   * whether there is anything to change.
   */
  fun upgradePreferences(migrations: Migrations)
}
