/*
 * Declares a read-only active flag for implementing types to expose.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

interface WithActiveFlag {
    val isActive: Boolean
}
