@file:JvmName("PreferencesKt")

package ru.dorvatra.rhythmerr.persistence

import android.content.SharedPreferences

/**
 * Never returns null: a null from the platform is replaced by the default.
 */
fun SharedPreferences.getStringSetSafe(key: String, default: Set<String> = emptySet()): Set<String> {
    return this.getStringSet(key, default) ?: default
}
