package ru.dorvatra.rhythmerr.tools

/**
 * Marker limiting the JSON helpers to types that opt in.
 */
interface JsonSerializable {
}
