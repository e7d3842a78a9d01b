/*
 * Drives the roadmap screen: init checks whether every skill is done, sets the shared basic UI to
 * match and registers actions, with extra debug-only ones. A subscription keeps the highest
 * rendered skill row index, run restarts the timer, and release reports the viewing time and that
 * index before calling the base release. The main action continues, or first picks a random skill
 * once all are done, then starts a lesson.
 */
package ru.dorvatra.rhythmerr.game

import android.os.SystemClock

import com.prilevia.tools.VersionDetector

import org.koin.core.component.get

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.EventProperties

class RoadmapState : GameState() {
    internal val preferences: Preferences get() = get()
    private val roadmap: Roadmap get() = get()
    /**
     * Set at construction and again in run, so the reported duration counts from when the state
     * starts running.
     */
    private var openTimestamp = timestamp()
    internal var allLevelsDone = false
    /**
     * Starts at 0, so a screen where no row was rendered still reports 1 on release.
     */
    internal var maxViewedLevelIndex = 0

    /**
     * Uptime stops during deep sleep, so sleep time is not counted in the duration.
     */
    private fun timestamp(): Long = SystemClock.uptimeMillis()

    internal val billingManager: InAppBillingManager get() = get()
    override suspend fun init() {
        super.init()
        // Read once here; both the button label and mainAction use this value, so they stay in
        // agreement.
        allLevelsDone = roadmap.isAllSkillsDone()
        subscriptionManager.basicUi.also {
            it.sendTitle(R.string.map)
            it.uiLayout.send(UserInterfaceLayout.ROADMAP)
            it.sendMainActionName(if (allLevelsDone) R.string.action_run_random_level else R.string.action_continue)
            it.showBackButton += false
        }
        registerAction(Actions.calibrate) { game.withController { calibrateLatency() } }
        registerAction(Actions.feedback) { game.activity?.let { Actions.sendFeedBack(it) } }
        // Both branches send the same SHOWED event; only debug builds also get the test actions.
        if (!VersionDetector.isDebugVersion) {
            tracker().trackEvent(Category.ACTIVATION, CoreEventNames.ROADMAP.SHOWED)
        } else {
            registerAction(R.id.action_cancel_purchase) {
                billingManager.runUiSafeBillingSession {
                    it.consumeTestPurchases()
                    game.withController {
                        showLevelsList()
                    }
                }
            }
            registerAction(R.id.action_reset_surveys) {
                preferences.passedSurveyIds = emptySet()
            }
            // Clears the stored progress, then redraws the levels list so it shows the cleared
            // state.
            registerAction(R.id.action_reset_max_achieved_level) {
                preferences.maxAchievedSkillString = null
                preferences.maxFinishedSkillIndex = -1
                preferences.currentSkillString = null
                game.withController { showLevelsList() }
            }
            registerAction(R.id.action_preferences) {
                game.activity?.apply { startActivity(Intents.preferences(this)) }
            }
            tracker().trackEvent(Category.ACTIVATION, CoreEventNames.ROADMAP.SHOWED)
        }
    }

    override fun initTransientFields() {
        super.initTransientFields()
        // Taking the maximum keeps the value from dropping when the user scrolls back.
        subscriptionManager.roadmap.renderedRowWithSkillIndex.subscribe(game.scopes.core, this) { current ->
            maxViewedLevelIndex = maxOf(maxViewedLevelIndex, current)
        }
    }

    override suspend fun run() {
        super.run()
        openTimestamp = timestamp()
    }

    override suspend fun release() {
        // Integer division truncates, e.g. 45300 ms gives Duration 45; an index of 4 is reported
        // as 5.
        tracker().trackEvent(Category.ACTIVATION, CoreEventNames.ROADMAP.VIEWED, EventProperties(mapOf(
                "Duration" to (timestamp() - openTimestamp) / 1000,
                "Max viewed level index" to (maxViewedLevelIndex + 1)
        )))
        super.release()
    }

    override suspend fun mainAction() = game.withController {
        if (allLevelsDone) {
            // Picked before startLesson so the lesson runs on the random skill.
            roadmap.chooseRandomSkillAsCurrent()
        }
        startLesson()
    }

    override suspend fun back() = game.withController { finish() }
}
