/*
 * Starts the app's Koin dependency graph when the process launches and tracks which activity is in
 * front. onCreate starts Koin with the module that ComponentFactory builds. It then logs first-run
 * activation or applies pending migrations, queries purchase history, and registers a lifecycle
 * listener. That listener keeps currentActivity current for the module's Activity binding. Singles
 * are built on first resolution through open factory methods, so a subclass can replace them. The
 * inject delegates and companion accessors only work after startKoin has run.
 */
package ru.dorvatra.rhythmerr

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import com.prilevia.tools.VersionDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.module
import ru.dorvatra.rhythmerr.audio.AudioEngine
import ru.dorvatra.rhythmerr.audio.mw.MwAudioEngine
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.Freemium
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.TempoManager
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import ru.dorvatra.rhythmerr.iap.InAppBillingManager
import ru.dorvatra.rhythmerr.persistence.Cache
import ru.dorvatra.rhythmerr.persistence.Migrations
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.persistence.PreferencesChangeListener
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventBroadcastTracker
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker
import ru.dorvatra.rhythmerr.tracking.UserIdentification
import ru.dorvatra.rhythmerr.ui.UsageTimeTracker
import ru.dorvatra.rhythmerr.ui.levels.SonoraFont
import ru.dorvatra.rhythmerr.ui.qa.RateAppManager
import kotlin.system.exitProcess

open class Application : MultiDexApplication() {
    /**
     * Open and protected so a subclass can supply its own factory; it is read in onCreate through
     * factory.appModule.
     */
    protected open val factory = ComponentFactory()
    private var currentActivity: Activity? = null
    /**
     * These delegates resolve from Koin on first access, so reading any of them before startKoin
     * in onCreate fails.
     */
    val tracker by inject<EventTracker>()
    val preferences by inject<Preferences>()
    val roadmap by inject<Roadmap>()
    val appResources by inject<Resources>()
    val billingManager by inject<InAppBillingManager>()
    val settings by inject<Settings>()

    /**
     * Resolves from the global Koin context, so Application.context and instance work from
     * anywhere once onCreate has started Koin.
     */
    companion object : KoinComponent {
        val context: Context get() = get()
        val instance: Application get() = get()
    }

    /**
     * appModule is itself lazy, so this gives the same module instance that was passed to
     * startKoin.
     */
    val moduleDefinition by lazy { factory.appModule }
    private var activityLifecycleListener: ActivityLifecycleListener? = null
    private var preferencesChangeListener: PreferencesChangeListener? = null

    /**
     * The first read builds the Preferences single, which also registers the preferences change
     * listener.
     */
    val isFirstRun: Boolean
        get() = preferences.isFirstRun

    override fun onCreate() {
        super.onCreate()

        // This must run before any inject delegate or companion accessor is read, because they all
        // resolve through the global Koin context.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@Application)
            modules(factory.appModule)
        }

        VersionDetector.detectDebugVersionAndSaveFlag(Application.context)

        // FIXME: what if something else needs migration? don't migrate yet?
        val migrations = getKoinScope().get<Migrations>()
        // A fresh install has no older state, so every migration is marked done without running
        // it; otherwise only the pending ones are applied.
        if (isFirstRun) {
            tracker.trackEvent(Category.ACTIVATION, "Launched first time", EventProperties.empty)
            migrations.initWithAllCurrentMigrationDone()
        } else {
            migrations.applyIfNeeded()
        }

        // Failures while querying purchase history are reported to the tracker rather than
        // crashing startup.
        billingManager.runUiSafeBillingSession {
            try {
                it.queryPurchaseHistory()
            } catch (e: Exception) {
                tracker.trackError("Unable to fetch purchase history", e)
            }
        }

        // The listener is stored so that onTerminate can unregister the same instance.
        activityLifecycleListener =
            ActivityLifecycleListener().also { registerActivityLifecycleCallbacks(it) }
    }

    /**
     * Undoes onCreate in reverse order, stopping Koin last after the tracker has been released;
     * finish calls this directly before exiting.
     */
    override fun onTerminate() {
        tracker.release()
        unregisterActivityLifecycleCallbacks(activityLifecycleListener)
        activityLifecycleListener = null
        stopKoin()
        super.onTerminate()
    }

    /**
     * RhythmGame is bound as a single, so every call returns the same instance.
     */
    fun game(): RhythmGame {
        return getKoinScope().get()
    }

    fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            Application.context,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs the cleanup and then ends the process with status 0, so no code after this call runs.
     */
    fun finish() {
        onTerminate()
        exitProcess(0)
    }

    /**
     * Inner so the factory methods can reach the Application for getSharedPreferences,
     * getKoinScope and this@Application; each single binding calls its method once, on first
     * resolution.
     */
    protected open inner class ComponentFactory {
        /**
         * Passed to module(override = ...); subclasses set it to true so their definitions may
         * replace existing bindings of the same type.
         */
        open val allowOverride = false

        /**
         * FirebaseApp is initialized here, so it happens when EventTracker is first resolved
         * rather than at a fixed point in startup.
         */
        open fun eventTracker(userIdentification: UserIdentification, context: Context): EventTracker {
            FirebaseApp.initializeApp(context)
            return EventBroadcastTracker().apply { init(userIdentification.userId, context) }
        }

        open fun roadmap(): Roadmap {
            return Roadmap()
        }

        open fun cache(): Cache {
            return Cache()
        }

        open fun settings(): Settings {
            return FirebaseSettings()
        }

        /**
         * The listener is kept in a field, so the Application holds a strong reference to it while
         * it stays registered with SharedPreferences.
         */
        open fun preferences(): Preferences {
            val preferences = getSharedPreferences(Preferences.STATE_FILE_NAME, Context.MODE_PRIVATE)
            preferencesChangeListener =
                PreferencesChangeListener(this@Application)
            preferences.registerOnSharedPreferenceChangeListener(preferencesChangeListener)
            return Preferences(preferences)
        }

        open fun game(): RhythmGame {
            return RhythmGame()
        }

        open fun audioEngine(): AudioEngine {
            return MwAudioEngine(this@Application)
        }

        open fun inAppBillingManager(): InAppBillingManager {
            return InAppBillingManager()
        }

        open fun resources(context: Context): Resources {
            return Resources(context)
        }

        open fun abTestManager(): AbTestManager {
            // The constructor argument is resolved from Koin by its inferred type, so that type
            // must be bound in appModule.
            return AbTestManager(getKoinScope().get())
        }

        open fun accuracyManager(): AccuracyManager {
            return AccuracyManager()
        }

        open fun tempoManager(): TempoManager {
            return TempoManager()
        }

        open fun rateAppManager(): RateAppManager {
            return RateAppManager()
        }

        open fun mainScope(): CoroutineScope {
            return MainScope()
        }

        open fun scopes(): CoroutineScopes {
            return CoroutineScopes(getKoinScope().get())
        }

        open fun subscriptionManager(): SubscriptionManager {
            return SubscriptionManager()
        }

        open fun freemium(): Freemium {
            return Freemium(getKoinScope().get())
        }

        open fun usageTimeTracker(): UsageTimeTracker {
            // Each of the three arguments is resolved by type from the same Koin scope when the
            // UsageTimeTracker single is first requested.
            return UsageTimeTracker(getKoinScope().get(), getKoinScope().get(), getKoinScope().get())
        }

        /**
         * Built once and shared between startKoin and moduleDefinition; the order of bindings
         * doesn't matter, because get() resolves by type at creation time.
         */
        val appModule: Module by lazy {
            module(override = allowOverride) {
                single { this@Application }
                single { UserIdentification(get()) }
                single { eventTracker(get(), androidContext()) }
                single { cache() }
                single { roadmap() }
                single { Migrations(get(), get()) }
                single { settings() }
                single { preferences() }
                single { audioEngine() }
                single { game() }
                single { inAppBillingManager() }
                single { resources(get()) }
                single { mainScope() }
                single { scopes() }
                single { abTestManager() }
                single { accuracyManager() }
                single { tempoManager() }
                single { rateAppManager() }
                single { subscriptionManager() }
                single { freemium() }
                // The activity currently started or resumed
                factory { get<Application>().currentActivity!! }
                // Unlike the singles, every request creates a new SurveysManager.
                factory { SurveysManager() }
                single { usageTimeTracker() }
            }
        }
    }

    /**
     * Started and resumed set currentActivity. Destroyed clears it only when the destroyed
     * activity is the tracked one. For example, if A starts, B starts and then A is destroyed, B
     * stays tracked.
     */
    private inner class ActivityLifecycleListener : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            currentActivity = activity
        }

        override fun onActivityResumed(activity: Activity) {
            // Remote settings are refreshed on every resume, before the activity is recorded as
            // current.
            settings.refresh(activity)
            currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity == activity) currentActivity = null
        }
    }

    /**
     * The constructor context is used only for the font, which is created on first access. String
     * lookups go through the companion's Koin-resolved context.
     */
    inner class Resources(context: Context) {
        val sonoraFont by lazy { SonoraFont(context) }

        fun getString(strId: Int): String {
            return Application.context.resources.getString(strId)
        }

        fun getStringArray(arrId: Int): Array<String> {
            return Application.context.resources.getStringArray(arrId)
        }
    }
}
