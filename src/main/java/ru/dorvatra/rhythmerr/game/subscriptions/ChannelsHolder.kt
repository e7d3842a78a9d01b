/*
 * Declares an empty interface with no members for types to implement.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

interface ChannelsHolder
