package com.prilevia.ut

import androidx.fragment.app.FragmentActivity

/**
 * Prefix and suffix are applied to names to mark usertesting entries.
 */
private const val USERTESTING_PREFIX = "ut_"

private const val USERTESTING_RELEASE_SUFFIX = "_release"

/**
 * Plain stand-in for the usertesting service (ticket check, enrolment dialog, session recording),
 * whose client is not part of this source: it offers no usertest, so nothing is ever recorded.
 */
class Usertesting {
    fun checkAvailableUsertests(): Boolean = false

    fun showEnrollDialogIfAny(activity: FragmentActivity) {}

    fun isRecordingLive(): Boolean = false

    fun stopRecordingAndShowSurvey() {}
}
