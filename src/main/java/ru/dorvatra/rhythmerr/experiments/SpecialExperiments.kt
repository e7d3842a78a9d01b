package ru.dorvatra.rhythmerr.experiments

import com.prilevia.tools.VersionDetector
import ru.dorvatra.rhythmerr.Application

/**
 * This file contains a set of special experiments.
 */

@Suppress("unused")
object SpecialExperiments {
    /**
     * Null is a third value meaning released, distinct from both true and false.
     */
    val RELEASED: Boolean? = null

    const val DISABLED = false
    const val FORCED_ENABLED = true

    val DEBUG_MODE = VersionDetector.isDebugVersion
    const val PRERELEASE_VERSION = false

    /** Forced on in debug builds, otherwise [RELEASED] */
    val RELEASED_BUT_FORCED_IN_DEBUG = if (DEBUG_MODE) FORCED_ENABLED else RELEASED

    val SPECIAL_EXPERIMENT_ALLOWED = SpecialExperiments.DEBUG_MODE
    /**
     * Evaluated once when the object is first touched, so it needs the Application instance to
     * exist by then.
     */
    val SPECIAL_EXPERIMENT_ALLOWED_FOR_NEW_USERS = SpecialExperiments.DEBUG_MODE && Application.instance.isFirstRun

    /** [RELEASED] for new users, disabled for existing ones */
    val RELEASED_FOR_NEW_USERS = if (Application.instance.isFirstRun) RELEASED else DISABLED
}
