/*
 * Walks the invitation screen through each stored invitation status. The layout shown is found by
 * which buttons are present. Clicks move the status, stored in preferences, from invitation to
 * setup, recording and dogfooding, or to declined and finished. Installing the recording app is
 * simulated by registering a resolver entry for its link. Leaving the screen is checked as a
 * MainActivity start that clears the task.
 */
package ru.dorvatra.rhythmerr.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.app.AppTestSupport.preferences
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.splash.InviteToUserTestActivity
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus.AGREED
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus.DECLINED
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus.DOGFOODING
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus.FINISHED
import ru.dorvatra.rhythmerr.ui.splash.UserTestInvitationStatus.RUN_FROM_VALIDATELY

@RunWith(RobolectricTestRunner::class)
class UserTestInvitationTest {

    /**
     * The recorder's package is used for the store link, the resolver entry and the started
     * component alike.
     */
    private val recorder = "com.validately.mobile.androidnative"

    /**
     * Each call builds a new screen, so later calls show what the stored status now leads to.
     */
    private fun open() = Robolectric.buildActivity(InviteToUserTestActivity::class.java).setup()

    private fun InviteToUserTestActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** The four layouts by the buttons that only each of them has. */
    private fun InviteToUserTestActivity.layout() = when {
        // The checks run in order and the first button found decides the layout; with none of them
        // found, the screen showed nothing.
        findViewById<View>(R.id.agree) != null -> "invite"
        findViewById<View>(R.id.installRecordingApp) != null -> "setup"
        findViewById<View>(R.id.discard) != null -> "dogfooding"
        findViewById<View>(R.id.startRecording) != null -> "start recording"
        else -> "none"
    }

    private fun installRecorder() {
        // The resolver entry makes the recorder's link resolvable, which the screen takes to mean
        // the recording app is installed.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                name = "$recorder.MainActivity"
                packageName = recorder
                applicationInfo = ApplicationInfo().apply { packageName = recorder }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("vldt://api.validately.com/tracker_testers/")), info
        )
    }

    private fun InviteToUserTestActivity.nextStarted() = shadowOf(this).nextStartedActivity

    private fun assertLessonStarted(intent: Intent) {
        // A lesson start must target MainActivity with exactly NEW_TASK and CLEAR_TASK, so the
        // invitation is not left on the back stack.
        assertEquals(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java), intent.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    fun agreeingLeadsThroughSetupAndRecordingToDogfooding() {
        val screen = open().get()
        assertEquals("invite", screen.layout())
        screen.click(R.id.agree)
        assertEquals(AGREED, preferences.userTestInvitationStatus)
        // Agreeing switches the same screen to the setup layout without restarting it.
        assertEquals("setup", screen.layout())

        screen.click(R.id.installRecordingApp)
        val store = screen.nextStarted()
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Before the recorder is installed, the install button opens its store page by package id.
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details?id=$recorder"))

        installRecorder()
        // A new screen is opened after installing, as on returning from the store, and now offers
        // recording.
        val resumed = open().get()
        assertEquals("start recording", resumed.layout())
        resumed.click(R.id.startRecording)
        val recording = resumed.nextStarted()
        assertEquals(ComponentName(recorder, "$recorder.MainActivity"), recording.component)
        assertEquals("vldt://api.validately.com/tracker_testers/", recording.dataString)
        // Starting the recording finishes the screen and sets the status to DOGFOODING before the
        // recorder runs.
        assertTrue(resumed.isFinishing)
        assertEquals(DOGFOODING, preferences.userTestInvitationStatus)

        assertEquals("dogfooding", open().get().layout())
    }

    @Test
    fun decliningEndsTheInvitationAndStartsTheLesson() {
        val invite = open().get()
        invite.click(R.id.discard)
        assertEquals(DECLINED, preferences.userTestInvitationStatus)
        assertLessonStarted(invite.nextStarted())

        // Setting DOGFOODING directly reaches the dogfooding layout, where discard finishes the
        // test rather than declining it.
        preferences.userTestInvitationStatus = DOGFOODING
        val dogfooding = open().get()
        dogfooding.click(R.id.discard)
        assertEquals(FINISHED, preferences.userTestInvitationStatus)
        assertLessonStarted(dogfooding.nextStarted())
    }

    @Test
    fun endedOrRecordedInvitationsGoStraightToTheLesson() {
        // Each pair holds the stored status and the status expected after opening;
        // RUN_FROM_VALIDATELY turns into DOGFOODING.
        for ((stored, after) in listOf(DECLINED to DECLINED, FINISHED to FINISHED, RUN_FROM_VALIDATELY to DOGFOODING)) {
            preferences.userTestInvitationStatus = stored
            val screen = open().get()
            // With these statuses the screen shows no layout at all and goes straight on to the
            // lesson.
            assertEquals("none", screen.layout())
            assertLessonStarted(screen.nextStarted())
            assertEquals(after, preferences.userTestInvitationStatus)
        }
    }
}
