// Stands in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines: onClick,
// onTouch, onCheckedChange), which no registry serves: each event starts the suspending handler
// in a coroutine on [context], by default the main dispatcher, running at once on the UI thread.
package org.jetbrains.anko.sdk27.coroutines

import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun View.onClick(context: CoroutineContext = Dispatchers.Main.immediate,
                 handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> CoroutineScope(context).launch { handler(v) } }
}

/**
 * The listener consumes every event, so the view keeps getting the gesture's moves and ups. The
 * handler gets its own copy of the event, since the framework recycles the original after
 * dispatch and the handler may suspend.
 */
fun View.onTouch(context: CoroutineContext = Dispatchers.Main.immediate,
                 handler: suspend CoroutineScope.(v: View, event: MotionEvent) -> Unit) {
    setOnTouchListener { v, event ->
        val copy = MotionEvent.obtain(event)
        CoroutineScope(context).launch { handler(v, copy) }
        // Always true here; Anko returns its returnValue argument, false by default.
        true
    }
}

fun CompoundButton.onCheckedChange(context: CoroutineContext = Dispatchers.Main.immediate,
                                   handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked ->
        CoroutineScope(context).launch { handler(buttonView, isChecked) }
    }
}
