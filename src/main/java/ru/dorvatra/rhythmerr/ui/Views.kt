package ru.dorvatra.rhythmerr.ui

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.sequences.sequence

// Endless view ids within 24 bits, wrapping around and never yielding 0
private val idGenerator = sequence<Int> {
    var id = 1
    while (true) {
        yield(id)
        // Masking to 24 bits turns 0xFFFFFF + 1 into 0, which maxOf raises to 1, so 16777215 is
        // followed by 1.
        id = maxOf((id + 1) and 0xFFFFFF, 1)
    }
}.iterator()

fun View.useGeneratedId() {
    id = idGenerator.next()
}

fun View.generateId(): Int = idGenerator.next()

fun TextView.setRichText(text: String) {
    // Text without '<' skips HTML parsing, so entities such as &amp; stay literal.
    if (text.contains('<')) {
        // The overload taking a mode flag exists only from API 24 (N). Older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
        } else {
            setText(Html.fromHtml(text))
        }
    } else {
        setText(text)
    }
}

fun RelativeLayout.LayoutParams.alignParentStartOrLeft() {
    addRule(RelativeLayout.ALIGN_PARENT_START)
}

fun RelativeLayout.LayoutParams.alignParentEndOrRight() {
    addRule(RelativeLayout.ALIGN_PARENT_END)
}
