/*
 * Strings that name tracked events, and keys of the properties sent with them. The nested objects
 * group those of levels, the roadmap and the placement test; the names ending in PROPERTY are map
 * keys for EventProperties, not events.
 */
package ru.dorvatra.rhythmerr.tracking

/**
 * Event and property names shared by several screens and states.
 */
object CoreEventNames {
    /**
     * EventTrackingTest checks that this event, tracked in ACTIVATION, starts Smartlook recording,
     * and that it does not when tracked in TRAINING.
     */
    const val PRESSED_START_ON_SPLASH_SCREEN = "Pressed start on splash screen"
    const val HIT_DAILY_TIME_LIMIT = "Hit daily time limit"
    const val TOO_EASY_HEURISTICS = "Too easy heuristics"
    const val TOO_HARD_HEURISTICS = "Too hard heuristics"

    object LEVEL {
        const val ID_PROPERTY = "Level ID"
        const val INDEX_PROPERTY = "Level index"
        const val STARTED = "Level started"
        const val COMPLETED = "Level completed"
        const val COMPLETED_LAST = "Last level completed"
        const val FAILED = "Level failed"
        /**
         * Followed by the exercise type's short name, e.g. "Rolled back to QA".
         */
        const val ROLLED_BACK_TO = "Rolled back to "
    }

    object ROADMAP {
        const val SHOWED = "Roadmap showed"
        const val VIEWED = "Roadmap viewed"
    }

    object PLACEMENT_TEST {
        const val OPENED = "Placement test opened"
        const val STARTED = "Placement test started"
        const val COMPLETED_LEVEL = "Placement test: completed level"
        const val COMPLETED_LEVEL_INDEX_PROPERTY = "Completed level index"
        const val COMPLETED = "Placement test completed"
        const val ASSIGNED_LEVEL_PROPERTY = "Assigned level index"
    }
}
