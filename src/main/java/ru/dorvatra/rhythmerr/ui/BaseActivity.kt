/*
 * Base for the app's activities: it resolves the event tracker, UI coroutine scope and
 * subscription manager from the Koin scope, reports lifecycle changes to the tracker, and reports
 * itself active between onResume and onPause. showFragment places one fragment per container and
 * records it in a map, so hideFragmentIfExists can later detach it and optionally hide the
 * container. Back presses are tracked with subclass-supplied state properties before back() runs
 * the default handling.
 */
package ru.dorvatra.rhythmerr.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoinScope
import org.koin.core.component.KoinComponent
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.WithActiveFlag
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

abstract class BaseActivity : AppCompatActivity(), KoinComponent, WithActiveFlag {
    private var active: Boolean = false
    val tracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<EventTracker>()
    }
    /**
     * Resolved during construction, not lazily like the tracker and subscription manager.
     */
    val mainScope: CoroutineScope = getKoinScope().get<CoroutineScopes>().ui
    val subscriptionManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<SubscriptionManager>()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> viewById(id: Int): T {
        // The cast is unchecked, so a view of another type fails only where the caller uses it as
        // T.
        return findViewById<View>(id) as T
    }

    /**
     * Maps each container id to the fragment last shown there; an entry is removed only when its
     * detach commit succeeds.
     */
    private val fragments: MutableMap<Int, Fragment> = mutableMapOf()


    protected fun showFragment(fragment: Fragment, containerId: Int) {
        viewById<View>(containerId).visibility = View.VISIBLE
        // Detaches any fragment shown here before, while keeping the container visible for the
        // replace.
        hideFragmentIfExists(containerId, false)
        supportFragmentManager.beginTransaction()
            .apply {
                replace(
                    containerId,
                    fragment
                )
            }
            .commitAllowingStateLoss()
        fragments[containerId] = fragment
    }

    @JvmOverloads
    protected fun hideFragmentIfExists(containerId: Int, hideContainer: Boolean = true) {
        var fragment = fragments[containerId]
        if (fragment != null) {
            try {
                // A plain commit throws IllegalStateException after state is saved; that is
                // reported to the tracker and the map entry is kept.
                supportFragmentManager.beginTransaction().detach(fragment).commit()
                fragments.remove(containerId)
            } catch (ex: java.lang.IllegalStateException) {
                tracker.trackException(ex)
            }
        }
        if (hideContainer) {
            viewById<View>(containerId).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        tracker.activityStart(this)
    }

    override fun onResume() {
        super.onResume()
        tracker.activityStart(this)
        active = true
    }

    override fun onPause() {
        tracker.activityStop(this)
        // Pending events are flushed on every pause.
        tracker.flush()
        active = false
        super.onPause()
    }

    override val isActive: Boolean get() {
        return active
    }

    override fun setTitle(titleResId: Int) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(titleResId)
        } else {
            super.setTitle(titleResId)
        }
    }

    override fun setTitle(title: CharSequence) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(title)
        } else {
            super.setTitle(title)
        }
    }

    override fun onBackPressed() {
        // Tracking and back() run in a coroutine on the UI scope, so default back handling waits
        // until the event properties are built.
        mainScope.launch {
            tracker.trackEvent(Category.ACTIVATION, "Back button pressed", buildStateEventProperties())
            back()
        }
    }

    /**
     * Overriding this intercepts back navigation; calling super runs the activity's default back
     * behaviour.
     */
    open suspend fun back() {
        super.onBackPressed()
    }

    /**
     * The default adds no properties to the back-button event.
     */
    protected open suspend fun buildStateEventProperties(): EventProperties {
        return EventProperties.empty
    }
}
