/*
 * Handles the Validately recording app for one activity: it detects whether the app is installed,
 * launches it on a tester link and opens its store page. Both links are built by inserting a uuid
 * into a template. The uuid depends on the effective invitation status. That status is
 * RUN_FROM_VALIDATELY when the activity was opened from that app, and otherwise it is the stored
 * preference. isUserTestPossible uses the same status, the Android version and the settings flags
 * to decide whether to offer the invitation. The referrer is read once when the instance is built.
 */
package ru.dorvatra.rhythmerr.ui.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.Settings

class ValidatelyInterop(
        private val activity: Activity) {
    // Activity.getReferrer() is available from API 22
    private val referredFromValidately: Boolean = if (Build.VERSION.SDK_INT >= USERTEST_MIN_ANDROID_SDK) {
        // A null referrer or any other launching app makes the comparison false.
        val referrer = activity.referrer
        "android-app://com.validately.mobile.androidnative" == referrer?.toString()
    } else {
           false
    }
    /**
     * Only DOGFOODING selects the vd uuid. Every other status, including AGREED and
     * RUN_FROM_VALIDATELY, selects the ut uuid.
     */
    private val uuid: String
        get() = if (invitationStatus == UserTestInvitationStatus.DOGFOODING) activity.getString(R.string.validately_vd_uuid) else activity.getString(R.string.validately_ut_uuid)

    val isRecordingAppInstalled: Boolean
        get() {
            val appIntent = createAppIntent()
            // Counts as installed only when an activity that handles the vldt link belongs to the
            // Validately package.
            return getActivityInfoByIntent(appIntent, APP_PACKAGE_NAME) != null
        }
    val isUserTestPossible: Boolean
    get() {
        val instance = Application.instance
        when (invitationStatus) {
            UserTestInvitationStatus.DECLINED, UserTestInvitationStatus.FINISHED, UserTestInvitationStatus.RUN_FROM_VALIDATELY -> return false
            UserTestInvitationStatus.AGREED, UserTestInvitationStatus.DOGFOODING -> return true
            // INITIAL below API 22 falls through to the final false.
            UserTestInvitationStatus.INITIAL -> if (android.os.Build.VERSION.SDK_INT >= USERTEST_MIN_ANDROID_SDK)
                return isInviteUserToTest(instance.isFirstRun)
        }
        return false
    }

    private val settings: Settings
        get() {
            return Application.instance.settings
        }

    private fun isInviteUserToTest(firstRun: Boolean): Boolean {
        // && binds tighter than ||, so retained-user invites apply on every run. For example, with
        // firstRun false and the retained flag true, the result is true.
        return firstRun && settings.isInviteNewUserToTest || settings.isInviteRetainedUserToTest
    }

    private val invitationStatus: UserTestInvitationStatus
        get() = if (referredFromValidately)
            UserTestInvitationStatus.RUN_FROM_VALIDATELY
        else
            Application.instance.preferences.userTestInvitationStatus

    fun startRecording(): Boolean {
        val appIntent = createAppIntent()
        val activityInfo = getActivityInfoByIntent(appIntent, APP_PACKAGE_NAME)
        if (activityInfo != null) {
            runActivity(appIntent, activityInfo)
            return true
        }
        return false
    }

    fun openAppInPlayMarket() {
        val intent = createPlayMarketIntent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    private fun getActivityInfoByIntent(intent: Intent, targetPackageName: String): ActivityInfo? {
        val packageManager = activity.packageManager
        // Returns the first resolved activity from the target package; another app that handles
        // the same link is skipped.
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName == targetPackageName)
                return resolveInfo.activityInfo
        }
        return null
    }

    private fun createAppIntent(): Intent {
        return Intent("android.intent.action.VIEW", buildLink(VALIDATELY_LINK))
    }

    private fun createPlayMarketIntent(): Intent {
        return Intent("android.intent.action.VIEW", buildLink(PLAY_MARKET_LINK))
    }

    private fun buildLink(linkWithUuidPlaceholder: String): Uri {
        // The single %s in the template is replaced by the uuid; for example, the vldt template
        // becomes the tester path ending in that uuid.
        val formattedUrl = String.format(linkWithUuidPlaceholder, uuid)
        return Uri.parse(formattedUrl)
    }

    private fun runActivity(intent: Intent, activityInfo: ActivityInfo) {
        // Setting an explicit component makes the intent open Validately's own activity even if
        // other apps handle vldt links.
        val name = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.component = name
        activity.startActivity(intent)
    }

    companion object {

        private val APP_PACKAGE_NAME = "com.validately.mobile.androidnative"
        private val VALIDATELY_LINK = "vldt://api.validately.com/tracker_testers/%s"
        private val PLAY_MARKET_LINK = "https://play.google.com/store/apps/details?id=com.validately.mobile.androidnative&referrer=https://api.validately.com/tracker_testers/%s"

        /**
         * Public, so callers can gate on the same API level that getReferrer needs.
         */
        val USERTEST_MIN_ANDROID_SDK = 22
    }
}
