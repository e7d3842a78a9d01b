/*
 * Tests the purchase screen that opens when free time is used up. Before each test, the setup
 * zeroes the free time, starts a lesson and waits until the main action shows a price. One test
 * buys and checks that the failed flow is tracked and still shows the purchase screen. The other
 * rejects the offer and answers the one-time survey about why.
 */
package ru.dorvatra.rhythmerr.screens

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.IAPPurchaseState
import ru.dorvatra.rhythmerr.game.SurveyState
import ru.dorvatra.rhythmerr.game.ui.surveys.PredefinedSurvey
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.survey.TextSurveyFragment

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val preferences = Application.instance.preferences
    private lateinit var activity: MainActivity

    /** Today's free time is used up, so opening a lesson leads to the purchase screen. */
    @Before
    fun openLessonWithoutFreeTime() {
        preferences.preTestHasFinished = true
        preferences.freeSessionStartTimestamp = System.currentTimeMillis()
        preferences.freeSessionRemainingMs = 0
        activity = startMainActivity()
        // The price text appears only once the product details have loaded into the button.
        waitUntil { game.currentState is IAPPurchaseState && activity.text(R.id.mainAction).startsWith("Buy for $") }
    }

    @Test
    fun purchaseScreenOffersTheProductAndAnUnpaidFlowKeepsTheGate() {
        assertTrue(activity.text(R.id.userMessage).startsWith(activity.getString(R.string.free_time_limit_reached)))
        assertEquals(activity.getString(R.string.action_reject_purchase), activity.text(R.id.altAction))
        val screen = game.currentState

        activity.click(R.id.mainAction)
        // A new IAPPurchaseState object (!== screen) shows that the screen was rebuilt after the
        // failed purchase.
        waitUntil { game.currentState is IAPPurchaseState && game.currentState !== screen && activity.text(R.id.mainAction).startsWith("Buy for $") }
        assertTrue(trackedEvents().any { it.startsWith("Event Got error #1 purchasing IAP") })
        // The failed flow must not unlock the premium feature.
        assertFalse(Application.instance.billingManager.isPremiumFeaturePurchased(PremiumFeature.UNLIMITED_ACCESS_TO_ALL_LEVELS))
    }

    @Test
    fun rejectingThePurchaseAsksWhyOnce() {
        // The alternative action rejects the purchase, which opens a text survey asking for an
        // email.
        activity.click(R.id.altAction)
        waitUntil { activity.displayed is TextSurveyFragment && activity.displayedViews<EditText>().isNotEmpty() }
        assertEquals(
            activity.getString(R.string.why_dont_you_buy_premium_lessons_ask_email),
            activity.displayedViews<TextView>().first().text
        )
        activity.answerText("me@example.com")
        activity.pressMainAction()
        waitUntil { activity.text(R.id.userPrompt) == activity.getString(R.string.thanks_for_survey) }
        // This second press leaves the thanks message and returns to the purchase screen.
        activity.pressMainAction()

        waitUntil { game.currentState is IAPPurchaseState && activity.text(R.id.mainAction).startsWith("Buy for $") }
        assertTrue(preferences.hasPassedSurvey(PredefinedSurvey.PURCHASE_REJECT_TEXT.id))
        // With the survey passed, the reject action is no longer offered.
        assertFalse(activity.shown(R.id.altAction))
    }
}
