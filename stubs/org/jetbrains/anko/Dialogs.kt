// Stands in for Anko's alert dialog DSL (org.jetbrains.anko: alert, AlertBuilder, customView),
// which no registry serves: it collects the settings and shows an android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager

class AlertBuilder(val ctx: Context) {
    var titleResource: Int = 0
    var messageResource: Int = 0
    var customView: View? = null
    private var positive: Pair<Int, (DialogInterface) -> Unit>? = null
    private var negative: Pair<Int, (DialogInterface) -> Unit>? = null

    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        positive = textResource to onClicked
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        negative = textResource to onClicked
    }

    fun show(): AlertDialog = AlertDialog.Builder(ctx).apply {
        if (titleResource != 0) setTitle(titleResource)
        if (messageResource != 0) setMessage(messageResource)
        customView?.let { setView(it) }
        positive?.let { (text, onClicked) -> setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
    }.show()
}

fun AnkoContext<*>.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(ctx).apply(init)

/** Makes the one view that [dsl] builds the dialog's content. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    customView = AnkoContext.create(ctx).apply(dsl).view
}
