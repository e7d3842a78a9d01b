/*
 * An empty interface extending Serializable, so implementers are Java-serializable.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

import java.io.Serializable

interface ControlMessage : Serializable {}
