/*
 * Sends analytics events to Smartlook session recording, but only after one of the configured
 * trigger actions has started a recording. trackEvent drops events whose category is not enabled
 * when expensive, then checks the session-video setting. A trigger action starts recording and
 * sets the activated flag. From then on every event reaching that point is forwarded. The inner
 * wrapper is built lazily on first use, and its init block runs Smartlook setup and user
 * identification, so init must have stored the user identifier before the first trigger event.
 */
package ru.dorvatra.rhythmerr.tracking

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.smartlook.sdk.smartlook.Smartlook
import com.prilevia.tools.VersionDetector

import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.tools.TransientCalculableUnsafe

class SmartlookTracker : AbstractEventTracker() {
    companion object {
        private var key: String = "YOUR_SMARTLOOK_API_KEY"
    }

    /**
     * Never reset once set, so after the first trigger every later action is forwarded, not only
     * trigger actions.
     */
    private var activated: Boolean = false
    private val settings: Settings by TransientCalculableUnsafe { inject<Settings>().value }
    val isEnabled: Boolean
        get() {
            return settings.isRecordSessionVideo
        }
    private var userId : String = ""
    /**
     * userId is captured when the wrapper is first built, so a later init call does not change the
     * identifier sent to Smartlook.
     */
    private val smartlook: SmartlookWrapper by lazy { SmartlookWrapper(userId) }

    override fun init(userIdentifier: String, context: Context) {
        super.init(userIdentifier, context)
        userId = userIdentifier
    }

    override fun setSuperProperty(key: String, value: Any?) {}

    override fun trackEvent(category: Category, action: String, properties: EventProperties) {
        if (!category.isEnabledWhenExpensive)
            return
        if(isEnabled){
            if (settings.startSessionVideoRecordingAtEvents.contains(action)) {
                smartlook.startRecording()
                activated = true
            } else if (VersionDetector.isDebugVersion)
                Log.d("Rhythmerr-DEBUG", "Smartlook: ignored event: $action")
            // Checked after the trigger branch, so the trigger event itself is also forwarded.
            if (activated)
                smartlook.trackEvent(action, properties)
        }
        else if(VersionDetector.isDebugVersion)
            Log.d("Rhythmerr-DEBUG", "Smartlook: disabled (triggered by event: $action)")
    }

    private inner class SmartlookWrapper(userId: String) {
        init {
            Smartlook.setup(key, inject<Activity>().value)
            // Passes every active A/B test with its segment as user properties, attached together
            // with the identifier.
            Smartlook.setUserIdentifier(userId, abTestBundle)
        }

        private val abTestBundle: Bundle
            get() {
                val bundle = Bundle()
                // Resolved on each read of the bundle, so it reflects the tests active at wrapper
                // creation.
                val abTestManager: AbTestManager by inject()

                for ((abTest, segment) in abTestManager.activeAbTests)
                    bundle.putString(abTest.experimentName, segment.toString())
                return bundle
            }

        fun trackEvent(action: String, properties: EventProperties) {
            Smartlook.trackCustomEvent(action, properties.json)
        }

        fun startRecording() {
            if (VersionDetector.isDebugVersion)
                Log.d("Rhythmerr-DEBUG", "Smartlook: starting recording")
            // Skips a second start when Smartlook is already recording, for example when several
            // trigger events fire.
            if (!Smartlook.isRecording()) {
                Smartlook.startRecording()

                if (VersionDetector.isDebugVersion)
                    Log.d("Rhythmerr-DEBUG", "Smartlook: started recording " + Smartlook.getDashboardSessionUrl())
            } else {
                if (VersionDetector.isDebugVersion)
                    Log.d("Rhythmerr-DEBUG", "Smartlook: already recording")
            }
        }
    }
}
