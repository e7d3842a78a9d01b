/*
 * Tracks a timed free allowance for users without the unlimited-access purchase. The start
 * timestamp and remaining milliseconds live in Preferences, so they persist across instances.
 * refreshSession restarts the allowance once the reset timeout from Settings has passed, and the
 * remaining-time getters call it first. Callers deduct played time through spendFreeTimeMs.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tools.minutesToMilliseconds
import ru.dorvatra.rhythmerr.tools.msToMinutes

class Freemium(val preferences: Preferences) : KoinComponent {
    private val inAppBillingManager: InAppBillingManager by inject()
    private val settings: Settings by inject()
    private val abTestManager: AbTestManager by inject()
    val isUnlimitedUsage: Boolean
        get() = inAppBillingManager.isPremiumFeaturePurchased(PremiumFeature.UNLIMITED_ACCESS_TO_ALL_LEVELS)
    private var freeSessionStartTimestamp: Long
        get() = preferences.freeSessionStartTimestamp
        set(value) { preferences.freeSessionStartTimestamp = value }
    var freeSessionRemainingMs: Long
        get() = preferences.freeSessionRemainingMs
        private set(value) { preferences.freeSessionRemainingMs = value }

    init {
        refreshSession()
    }

    val freeSessionRemainingMin: Int
        get() {
            refreshSession()
            // With unlimited access purchased, this reports Int.MAX_VALUE minutes whatever the
            // stored remainder is.
            return if (isUnlimitedUsage) Int.MAX_VALUE else freeSessionRemainingMs.msToMinutes()
        }

    val haveFreeOrPaidSessionTime: Boolean
        get() {
            refreshSession()
            return freeSessionRemainingMs > 0 || isUnlimitedUsage
        }

    // Starts a new free session once the reset timeout has passed since the last one began
    fun refreshSession() {
        val currentTime: Long = System.currentTimeMillis()
        // Example: with a 60-minute timeout, a session started 61 minutes ago is older than now
        // minus 60 minutes, so it resets to the daily free duration.
        if (freeSessionStartTimestamp < currentTime - settings.freeSessionResetTimeoutMin.minutesToMilliseconds()) {
            freeSessionStartTimestamp = currentTime
            freeSessionRemainingMs = settings.sessionDailyFreeDurationMin.minutesToMilliseconds()
        }
    }

    fun spendFreeTimeMs(timeMs: Long) {
        // The remainder may drop below zero; haveFreeOrPaidSessionTime treats anything not above
        // zero as no free time.
        freeSessionRemainingMs -= timeMs
    }
}
