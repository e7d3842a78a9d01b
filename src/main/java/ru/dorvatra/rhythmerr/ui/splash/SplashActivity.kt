/*
 * Shows the start screen: the summary text gets the recommended session length, and the start
 * button reads as continue once the roadmap has finished something. Each onStart logs the screen
 * and, while no latency is calibrated, tries an offline latency lookup, saving a positive result
 * to preferences. The start button then opens a lesson if latency counts as calibrated, otherwise
 * latency calibration, and closes this screen.
 */
package ru.dorvatra.rhythmerr.ui.splash

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.audio.latency.LatencyCalibrator
import ru.dorvatra.rhythmerr.audio.latency.LatencyValueRetriever
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.ui.BaseActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The app summary string is a format template whose placeholder takes the recommended
        // session duration in minutes.
        viewById<TextView>(R.id.appSummaryText).text = getString(R.string.app_summary)
            .format(getSettings().sessionRecommendedDurationMin)
        if (get<Roadmap>().hasFinishedSomething()) {
            findViewById<Button>(R.id.startButton)!!.setText(R.string.action_continue)
        }
    }

    override fun onStart() {
        super.onStart()

        tracker.trackEvent(Category.ACTIVATION, "Showed splash screen")

        if (!LatencyCalibrator.isLatencyCalibrated()) {
            // Opens timing for the event of the same name, which is tracked below only when a
            // value is found.
            tracker.timeEvent("Audio latency got from offline database")
            val offlineLatency = LatencyValueRetriever().lookupLatencyOffline()
            // Zero or below means no usable value: nothing is stored, so the check stays false and
            // the start button leads to calibration.
            if (offlineLatency > 0) {
                tracker.trackEvent(
                        Category.ACTIVATION,
                        "Audio latency got from offline database",
                        EventProperties.properties("Latency value" to offlineLatency)
                )
                get<Preferences>().soundLatencyMs = offlineLatency.toLong()
            }
        }
    }
    
    fun onStartButtonClick(view: View) {
        tracker.trackEvent(
                Category.ACTIVATION,
                CoreEventNames.PRESSED_START_ON_SPLASH_SCREEN
        )
        // An offline value stored in onStart passes the calibration check too, so a device found
        // in the table goes straight to lessons.
        val nextActivity = if (LatencyCalibrator.isLatencyCalibrated()) {
            Intents.startLesson(this)
        } else {
            Intents.calibrateAudioLatency(this)
        }
        startActivity(nextActivity)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    private fun getSettings(): Settings {
        return get()
    }

}
