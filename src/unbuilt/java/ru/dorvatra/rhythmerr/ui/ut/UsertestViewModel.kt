/*
 * Tells the UI whether a user test is available, and forwards enroll-dialog, recording-state and
 * stop-recording calls to Usertesting. The availability LiveData runs the eligibility checks when
 * it becomes active. It queries Usertesting only if those checks pass, otherwise emitting false.
 */
package ru.dorvatra.rhythmerr.ui.ut

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.prilevia.tools.VersionDetector
import com.prilevia.ut.Usertesting

import ru.dorvatra.rhythmerr.persistence.Preferences

class UsertestViewModel(
    private val usertests: Usertesting,
    private val remoteConfig: FirebaseRemoteConfig,
    private val preferences: Preferences
) : ViewModel() {

    val doWeHaveATicket: LiveData<Boolean> = liveData {
        val needToCheckUsertesting = isUsertestingEnabled()
        val ticketForUsertesting = if (needToCheckUsertesting) {
            usertests.checkAvailableUsertests()
        } else {
            false
        }

        emit(ticketForUsertesting)
    }

    fun showEnrollDialog(activity: FragmentActivity) {
        usertests.showEnrollDialogIfAny(activity)
    }

    fun stopRecordingIfAny() {
        // Guarding on a live recording makes this a no-op when nothing is being recorded.
        if (isRecordingLive()) {
            usertests.stopRecordingAndShowSurvey()
        }
    }

    fun isRecordingLive() = usertests.isRecordingLive()

    private fun isUsertestingEnabled(): Boolean {
        // A zero soundLatencyMs turns user testing off before the debug or remote-config checks
        // are reached.
        if (preferences.soundLatencyMs == 0L) {
            return false
        }

        // Debug builds bypass every remote-config condition below.
        if (VersionDetector.isDebugVersion) {
            return true
        }

        val usertestingBannerEnabled = remoteConfig.getBoolean("rra_usertesting_enabled")
        if (!usertestingBannerEnabled) {
            return false
        }

        val usertestingMinVersion = remoteConfig.getString("rra_usertesting_min_version_code")
        // A blank or non-numeric minimum parses as 0 and passes. A minimum of 2016261850 or more
        // turns testing off.
        if (2016261849 < usertestingMinVersion.toIntOrNull() ?: 0) {
            return false
        }

        val usertestingEnabledForExperimentTestSegment
                = remoteConfig.getString("rra_usertesting_only_for_experiment_test_segment")
        // A non-blank name restricts testing to users whose stored A/B value for that segment is
        // true. A missing value counts as false.
        if (usertestingEnabledForExperimentTestSegment.isNotBlank()) {
            val expTestSegment = preferences.getABTestSegmentValue(usertestingEnabledForExperimentTestSegment)
            return expTestSegment ?: false
        }

        return true
    }
}
