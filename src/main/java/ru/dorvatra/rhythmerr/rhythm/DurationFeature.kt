/*
 * Lists three duration markers: dotted, quarter group and half group.
 */
package ru.dorvatra.rhythmerr.rhythm

enum class DurationFeature {
    DOTTED, QUARTER_GROUP, HALF_GROUP
}
