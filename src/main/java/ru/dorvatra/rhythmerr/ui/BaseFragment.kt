/*
 * A base fragment that gets its coroutine scopes, event tracker and subscription manager from
 * Koin, and reports through isActive whether it sits between resume and pause. onResume sets the
 * flag and then calls the initSubscriptions hook. onPause clears the flag and drops every channel
 * subscription this fragment owns, so subclasses subscribe again on each resume.
 */
package ru.dorvatra.rhythmerr.ui

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.Serializable
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.game.subscriptions.MessageChannel
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.WithActiveFlag
import ru.dorvatra.rhythmerr.tracking.EventTracker

abstract class BaseFragment : Fragment(), KoinComponent, WithActiveFlag {
    private var active = false
    val scopes: CoroutineScopes by inject()
    /**
     * The ui scope is read from the injected scopes only on first use.
     */
    val mainScope: CoroutineScope by lazy { scopes.ui }
    val eventTracker: EventTracker by inject()
    val subscriptionManager: SubscriptionManager by inject()

    fun hide() {
        // Does nothing when the fragment has no manager; the detach runs at once and skips the
        // saved-state check.
        fragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.detach(this)
            transaction.commitNowAllowingStateLoss()
        }
    }

    /**
     * Throws if there is no view, or if the found view is not a T.
     */
    inline fun <reified T : View> viewById(id: Int): T = view?.findViewById<View>(id) as T

    // falls back to the application context when the fragment is not attached
    override fun getContext(): Context? {
        return super.getContext() ?: Application.context
    }

    override fun onResume() {
        super.onResume()
        active = true
        initSubscriptions()
    }

    override fun onPause() {
        super.onPause()
        active = false
        subscriptionManager.unsubscribeOwnerFromAllChannels(this)
    }

    override val isActive get() = active

    // Subscribes this fragment, as owner, on the ui scope; the form ExerciseParamsFragment calls.
    fun <T : Serializable> MessageChannel<T>.subscribe(actor: suspend (T) -> Unit) = subscribe(mainScope, this@BaseFragment, actor)

    protected open fun initSubscriptions() {
    }
}
