package ru.dorvatra.rhythmerr.ui.intro

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties

class OnFlyHintFragment: DialogFragment(), KoinComponent {
    private val scopes by inject<CoroutineScopes>()
    /**
     * Must be set before the dialog is shown; it is both the message and the tracked property.
     * Kept in the arguments, so a dialog recreated after rotation or process restore has it too.
     */
    var hintText: String
        get() = arguments?.getString("hintText").orEmpty()
        set(value) { arguments = Bundle().apply { putString("hintText", value) } }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.advice)
            .setMessage(hintText)
            .setPositiveButton(R.string.ok) { _, _ ->
                tracker().trackEvent(
                    Category.ACTIVATION,
                    "Hint dialog ok button pressed",
                    buildTrackingProperties())
            }
            .create()
    }

    /**
     * Tracker comes from the application singleton, not from Koin injection like the scopes.
     */
    private fun tracker() = Application.instance.tracker

    private fun buildTrackingProperties(): EventProperties = EventProperties.properties("message" to hintText)

    override fun onStart() {
        super.onStart()
        tracker().trackEvent(Category.ACTIVATION,
            "Showed hint dialog",
            buildTrackingProperties())
        // The button exists only once the dialog is shown, so this lookup belongs in onStart
        // rather than onCreateDialog.
        val btn = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        // The OK button stays disabled for a moment so the hint is not dismissed unread
        btn.isEnabled = false
        // Runs on the UI scope, because the button may only be changed on the main thread.
        scopes.ui.launch {
            delay(2000)
            btn.isEnabled = true
        }
    }
}
