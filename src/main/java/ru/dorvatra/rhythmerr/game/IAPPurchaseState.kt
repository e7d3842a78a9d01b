/*
 * A game state that sells one premium feature through in-app billing. On run it opens a billing
 * session, checks whether the feature is already bought, fetches the product price and offers a
 * buy button. The cached productInfo decides what the main action does: buy when set, fetch again
 * when null. Error paths clear it, so the button becomes a retry. A purchase leads through surveys
 * to the follow-up state.
 */
package ru.dorvatra.rhythmerr.game

import android.util.Log
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage
import ru.dorvatra.rhythmerr.game.ui.surveys.Survey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerEvent
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import ru.dorvatra.rhythmerr.iap.BillingException
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.iap.PremiumFeature
import ru.dorvatra.rhythmerr.iap.ProductInfo
import ru.dorvatra.rhythmerr.tracking.Category

class IAPPurchaseState(
    private val premiumFeature: PremiumFeature,
    private val stateToRunAfterPurchase: GameState?
) : GameState() {

    @Transient
    private lateinit var billingManager: InAppBillingManager

    /**
     * Set only after a price is fetched while this state is current, and cleared by
     * showErrorMessage.
     */
    private var productInfo: ProductInfo? = null

    /**
     * Resolved from the Koin container on each access, not cached.
     */
    private val abTestManager: AbTestManager
        get() = get()

    private val freemium: Freemium
        get() = get()

    /**
     * Builds a new SurveysManager and recomputes the list on every read.
     */
    private val surveysToShow: List<Survey>
        get() = SurveysManager().getSurveysToShow(SurveyTriggerEvent.OpenedPremiumSkill)

    override fun initTransientFields() {
        super.initTransientFields()
        billingManager = get()
    }


    override suspend fun init() {
        super.init()
        subscriptionManager.basicUi.apply {
            sendTitle(R.string.iap_screen_title)
            showBackButton += true
        }
    }

    override suspend fun run() {
        super.run()
        updatePurchaseInfo()
    }

    /**
     * Hides both actions and shows a connecting notice first; the task must restore the buttons or
     * show an error.
     */
    private suspend fun runBillingManagerInteraction(task: suspend InAppBillingManager.BillingSession.() -> Unit) {
        subscriptionManager.basicUi.hideMainAndAltActions()
        subscriptionManager.basicUi.userMessage += UserMessage(
            R.string.connecting_billing_service
        )
        billingManager.runUiSafeBillingSession(task)
    }

    private suspend fun updatePurchaseInfo() {
        runBillingManagerInteraction {
            try {
                // Checked both before and after the price fetch, so a purchase that shows up
                // during the fetch goes straight on without offering a buy.
                if (billingManager.isPremiumFeaturePurchased(premiumFeature)) {
                    onSuccessfulPurchase()
                    return@runBillingManagerInteraction
                }
                val productInfo = billingManager.billingSession { getProductInfo(premiumFeature.sellProduct) }
                if (billingManager.isPremiumFeaturePurchased(premiumFeature)) {
                    onSuccessfulPurchase()
                    return@runBillingManagerInteraction
                }
                // The fetch suspends, so the UI is updated only if the player has not left this
                // state in the meantime.
                if (game.currentState == this@IAPPurchaseState) {
                    this@IAPPurchaseState.productInfo = productInfo
                    subscriptionManager.basicUi.also {
                        it.sendMainActionName(
                            context().getString(R.string.buy_access).format(productInfo.priceString)
                        )
                        if (surveysToShow.isNotEmpty()) {
                            // The reject action is offered only when surveys exist for opening a
                            // premium skill.
                            subscriptionManager.basicUi.sendAltActionName(R.string.action_reject_purchase)
                        }
                        val message = string(R.string.full_access_description).let { message ->
                            if (!freemium.haveFreeOrPaidSessionTime)
                                string(R.string.free_time_limit_reached) + "\n\n" + message
                            else
                                message
                        }
                        subscriptionManager.basicUi.userMessage += UserMessage(message)
                    }
                }
            } catch (e: Exception) {
                // Any failure, including in the purchase check, ends in the billing-unavailable
                // message.
                error(e)
            }
        }
    }

    private suspend fun error(e: Exception) {
        Log.e(tag(), e.localizedMessage, e)
        tracker().trackError("Billing is not available", e)
        showErrorMessage(R.string.billing_not_avilable)
    }

    override suspend fun mainAction() {
        productInfo.let {
            if (it != null) {
                tracker().trackEvent(
                    Category.ACTIVATION,
                    "Pressed buy button"
                )
                buyProduct(it)
            } else {
                updatePurchaseInfo()
            }
        }
    }

    private suspend fun buyProduct(product: ProductInfo) {
        runBillingManagerInteraction {
            try {
                // With the session as the lambda receiver, this call resolves to a session member
                // named buyProduct when one exists, ahead of the enclosing method.
                buyProduct(product)
                onSuccessfulPurchase()
            } catch (e: BillingException) {
                showErrorMessage(R.string.unable_to_make_purchase)
            }
        }
    }

    private suspend fun onSuccessfulPurchase() {
        game.withController {
            showSurveysIfAvailable(
                SurveyTriggerEvent.PurchasedIAP,
                stateToRunAfterPurchase ?: game().stateFactory.openLesson()
            )
        }
    }

    override suspend fun altAction() {
        tracker().trackEvent(Category.ACTIVATION, "Rejected purchase")
        game.withController {
            showSurveysIfAvailable(
                SurveyTriggerEvent.OpenedPremiumSkill
            )
        }
    }

    private fun showErrorMessage(message: Int) {
        // Clearing the product makes the next main action fetch the price again instead of buying.
        productInfo = null
        subscriptionManager.basicUi.also {
            it.userMessage += UserMessage(message, true)
            it.sendMainActionName(R.string.try_again)
        }
    }
}
