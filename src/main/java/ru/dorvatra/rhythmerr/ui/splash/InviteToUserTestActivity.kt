/*
 * Drives the user-test invitation flow from a status kept in app preferences. Every resume
 * re-reads that status and either shows the matching layout or jumps straight to a lesson. Button
 * handlers write a new status and then either redraw the screen or leave it. Declining or
 * finishing starts the lesson without marking the user as dogfooding. Other exits to the lesson
 * set DOGFOODING first, and the lesson is launched on a cleared task, so Back does not return to
 * this screen.
 */
package ru.dorvatra.rhythmerr.ui.splash

import android.content.Intent
import android.view.View

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.ui.BaseActivity

class InviteToUserTestActivity : BaseActivity() {

    override fun onResume() {
        super.onResume()
        setupUI()
    }

    private fun setupUI() {
        // Read once, so the tracked event and the branch below use the same value.
        val invitationStatus = invitationStatus
        tracker.trackEvent(Category.USER_TESTING, "Showed UT invitation step $invitationStatus")
        when (invitationStatus) {
            UserTestInvitationStatus.INITIAL -> setContentView(R.layout.activity_ut_invite)
            UserTestInvitationStatus.AGREED -> setContentView(
                    if (ValidatelyInterop(this).isRecordingAppInstalled)
                        R.layout.activity_ut_start_recording
                    else
                        R.layout.activity_ut_setup
            )
            UserTestInvitationStatus.DOGFOODING -> showDogfoodingScreen()
            // This screen reads the stored preference directly, not the referrer check in
            // ValidatelyInterop, so this branch runs only when that value was saved.
            UserTestInvitationStatus.RUN_FROM_VALIDATELY -> startLesson()
            UserTestInvitationStatus.DECLINED, UserTestInvitationStatus.FINISHED -> startLesson(continueWithDogfooding = false)
        }
    }

    private fun showDogfoodingScreen() {
        setContentView(R.layout.activity_ut_dogfooding)
    }

    fun onAgreeButtonClick(view: View) {
        tracker.trackEvent(Category.USER_TESTING, "Agreed to user test")
        setUserTestInvitationStatus(UserTestInvitationStatus.AGREED)
        // Redraws at once, so the AGREED branch picks the setup or the start-recording layout
        // depending on whether the app is installed.
        setupUI()
    }

    private val invitationStatus: UserTestInvitationStatus
        get() = Application.instance.preferences.userTestInvitationStatus

    fun onDeclineButtonClick(view: View) {
        val invitationStatus = invitationStatus
        // Declining from the dogfooding screen ends the flow as FINISHED; any other status becomes
        // DECLINED. Both statuses skip the invitation on later resumes.
        when (invitationStatus) {
            UserTestInvitationStatus.DOGFOODING -> {
                tracker.trackEvent(Category.USER_TESTING, "Declined dogfooding")
                setUserTestInvitationStatus(UserTestInvitationStatus.FINISHED)
            }
            else -> {
                tracker.trackEvent(Category.USER_TESTING, "Declined user test")
                setUserTestInvitationStatus(UserTestInvitationStatus.DECLINED)
            }
        }
        startLesson(continueWithDogfooding = false)
    }

    /**
     * The default true overwrites the status with DOGFOODING before leaving, so the next visit
     * shows the dogfooding screen.
     */
    fun startLesson(continueWithDogfooding: Boolean = true) {
        if (continueWithDogfooding)
            setUserTestInvitationStatus(UserTestInvitationStatus.DOGFOODING)
        val intent = Intents.startLesson(this)
        // Clearing the task removes this activity, so the lesson becomes the root of a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun onInstallRecordingAppButtonClick(view: View) {
        tracker.trackEvent(Category.USER_TESTING, "Pressed Install Recording App button")
        val validately = ValidatelyInterop(this)
        // The store link carries the uuid chosen from the current status, which is the user-test
        // one while AGREED.
        validately.openAppInPlayMarket()
    }

    fun onAlreadyRecordingButtonClick(view: View) {
        startLesson()
    }

    fun onStartRecordingButtonClick(view: View) {
        tracker.trackEvent(Category.USER_TESTING, "Pressed Start LB Recording button")
        val validately = ValidatelyInterop(this)
        // The link takes the user-test id while the status is still AGREED
        val started = validately.startRecording()
        // Saved before this screen goes, so a later resume shows the dogfooding screen.
        setUserTestInvitationStatus(UserTestInvitationStatus.DOGFOODING)
        // If no matching Validately activity resolves, the screen stays open, though the status
        // has already changed.
        if (started)
            finish()
    }

    private fun setUserTestInvitationStatus(status: UserTestInvitationStatus) {
        Application.instance.preferences.userTestInvitationStatus = status
    }
}
