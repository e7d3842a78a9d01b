package ru.dorvatra.rhythmerr.experiments

import com.prilevia.tools.VersionDetector
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application

enum class ABTest(experimentName: String, val state: State) {
    AA_TEST("RRA А/A test", State.Active()),
    ;

    /**
     * Every experiment name carries the shared prefix, so the prefixed form is the key under which
     * its segment is stored in preferences.
     */
    val experimentName: String = ABTesting.experimentNamePrefix + experimentName


    sealed class State : KoinComponent {
        /**
         * An inactive state always yields false, so callers that generate a segment for an
         * inactive test get the disabled segment.
         */
        open fun generateSegment() = if (isActive) ABTesting.segmentGenerator.randomBinarySegment() else false
        abstract val isActive: Boolean

        /** Active for all users */
        class Active : State() {
            override val isActive = true
        }

        /** Active only for new users */
        class ActiveForNewUsersOnly : State() {
            /**
             * Read once per State instance on first access, so later changes to the first-run flag
             * do not change this state.
             */
            override val isActive by lazy { get<Application>().isFirstRun }
        }

        /** Active in debug builds only, always in the enabled segment */
        class Debug : State() {
            override val isActive: Boolean get() = VersionDetector.isDebugVersion
            /**
             * Debug skips the random draw and always puts the user in the enabled segment,
             * whatever the active check says.
             */
            override fun generateSegment() = true
        }

        /** Inactive for all users  */
        class Disabled : State() {
            override val isActive = false
        }
    }
}
