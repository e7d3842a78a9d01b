/*
 * Game state that obtains microphone permission before latency calibration. On init it shows an
 * explanation and sets the main action's label to continue. Pressing the main action switches to
 * the UI context and requests the permission if it is missing. It then polls every 250 ms until
 * the permission is granted, refreshing the message, and afterwards starts latency calibration on
 * the game controller.
 */
package ru.dorvatra.rhythmerr.game

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage

class AudioRecordPermissionRequestState: GameState(), KoinComponent {

    companion object {
        private const val REQUIRED_PERMISSION = Manifest.permission.RECORD_AUDIO
    }

    /**
     * Marked transient, so it is not kept when the state is serialized. Reading it before
     * initTransientFields sets it from Koin throws, because it is lateinit.
     */
    @Transient
    private lateinit var currentActivity: Activity

    override fun initTransientFields() {
        super.initTransientFields()
        currentActivity = get()
    }

    override suspend fun init() {
        super.init()

        showMessage(false)

        subscriptionManager.basicUi.sendMainActionName(R.string.action_continue)
    }

    private fun showMessage(attention: Boolean) {
        subscriptionManager.basicUi.userMessage += UserMessage(R.string.calibration_audio_record_permission_explain, attention)
    }

    override suspend fun mainAction() {
        game.scopes.withUiContext {
            runCalibration()
        }
    }

    private suspend fun runCalibration() {
        if (!Application.instance.hasRecordAudioPermission()) {
            // The outcome of this request is found by the polling loop below.
            ActivityCompat.requestPermissions(currentActivity, arrayOf(REQUIRED_PERMISSION), 0)

            // Poll until the user grants the permission
            while (!Application.instance.hasRecordAudioPermission()) {
                val showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(currentActivity, REQUIRED_PERMISSION)
                // The message is flagged for attention when the system says a rationale should be
                // shown, and it is sent again on every poll.
                showMessage(showRationale)

                delay(250)
            }
        }

        game().withController {
            calibrateLatency()
        }
    }
}
