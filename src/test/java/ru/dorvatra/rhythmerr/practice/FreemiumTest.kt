/*
 * Checks how Freemium derives free and paid session time from stored preferences. usedUp writes a
 * free session that started some hours ago with nothing left. A new Freemium is then built over
 * those preferences and asked whether time remains. The reset timeout has to restore free time,
 * and an owned access purchase has to grant time even with the free time spent.
 */
package ru.dorvatra.rhythmerr.practice

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.game.Freemium
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.iap.InAppProduct

@RunWith(RobolectricTestRunner::class)
class FreemiumTest {
    private val preferences = Application.instance.preferences
    private val hour = 3_600_000L

    /**
     * For example, startedHoursAgo = 19 sets the start timestamp 68,400,000 ms before now.
     */
    private fun usedUp(startedHoursAgo: Long) {
        preferences.freeSessionStartTimestamp = System.currentTimeMillis() - startedHoursAgo * hour
        preferences.freeSessionRemainingMs = 0
    }

    @Test
    fun freeTimeComesBackOnlyAfterTheResetTimeout() {
        // Still blocked after 19 hours, but restored after 21. The reset timeout therefore lies
        // between the two.
        usedUp(startedHoursAgo = 19)
        assertFalse(Freemium(preferences).haveFreeOrPaidSessionTime)
        usedUp(startedHoursAgo = 21)
        val freemium = Freemium(preferences)
        assertEquals(10, freemium.freeSessionRemainingMin)
        // Spending 11 minutes uses up the 10 that came back.
        freemium.spendFreeTimeMs(11 * 60_000L)
        assertFalse(freemium.haveFreeOrPaidSessionTime)
    }

    @Test
    fun anOwnedAccessProductOutlastsTheFreeTime() {
        usedUp(startedHoursAgo = 1)
        BillingClient.ownedPurchases += Purchase(InAppProduct.LIFETIME_FULL_ACCESS.productId)
        try {
            // An empty billing session lets the manager read ownedPurchases before Freemium is
            // asked.
            runBlocking { GlobalContext.get().get<InAppBillingManager>().billingSession { } }
            assertTrue(Freemium(preferences).haveFreeOrPaidSessionTime)
        } finally {
            // Cleared in finally so the purchase cannot leak into later tests, even if the
            // assertion fails.
            BillingClient.ownedPurchases.clear()
        }
    }
}
