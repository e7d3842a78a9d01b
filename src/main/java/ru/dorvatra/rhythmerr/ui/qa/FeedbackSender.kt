/*
 * Opens a chooser for a mailto message to the contact address, with service info added to the end
 * of the subject and the body. If starting it throws ActivityNotFoundException, a short toast is
 * shown instead.
 */
package ru.dorvatra.rhythmerr.ui.qa

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.EXTRA_EMAIL
import android.content.Intent.EXTRA_SUBJECT
import android.content.Intent.EXTRA_TEXT
import android.net.Uri
import android.widget.Toast
import ru.dorvatra.rhythmerr.R

fun Activity.sendFeedbackMail(
        messageText: String = "",
        subject: String = getString(R.string.feedback_mail_subject)
) {
    val serviceInfoProvider = ServiceInfoProvider(this)
    val feedbackSendingIntent = Intent(ACTION_SENDTO).apply {
        // A bare mailto URI restricts the handlers to email apps; the recipient is passed
        // separately as an array.
        data = Uri.parse("mailto:")
        putExtra(EXTRA_EMAIL, arrayOf(getString(R.string.contact_email)))
        putExtra(EXTRA_SUBJECT, "$subject${serviceInfoProvider.subjectPostfix}")
        // The body is the message, a blank line, then the signature, so an empty message leaves
        // the body starting with two newlines.
        putExtra(EXTRA_TEXT, "$messageText\n\n${serviceInfoProvider.signature}")
    }
    try {
        startActivity(Intent.createChooser(feedbackSendingIntent, getString(R.string.send_email_prompt)))
    } catch (e: ActivityNotFoundException) {
        // The toast is posted through runOnUiThread so it is shown on the main thread whatever
        // thread the call came from.
        runOnUiThread {
            Toast.makeText(
                this@sendFeedbackMail,
                "There are no email clients installed.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
