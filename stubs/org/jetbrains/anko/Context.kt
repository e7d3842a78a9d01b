// Stands in for Anko's Context and value helpers (org.jetbrains.anko: intentFor, runOnUiThread,
// midiManager, dimen, dip, withAlpha, AnkoException), which no registry serves.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.roundToInt

class AnkoException(message: String) : RuntimeException(message)

/** An explicit intent for the component class [T]. */
inline fun <reified T : Any> Context.intentFor(): Intent = Intent(this, T::class.java)

/** Runs [action] on the main thread: at once when already there, else posted to the main looper. */
fun Context.runOnUiThread(action: Context.() -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() == mainLooper) {
        action()
    } else {
        Handler(mainLooper).post { action() }
    }
}

val Context.midiManager: MidiManager
    get() = getSystemService(Context.MIDI_SERVICE) as MidiManager

/** A dimension resource in whole pixels. */
fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

/** Density-independent pixels to pixels. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

fun View.dip(value: Int): Int = context.dip(value)

/** This RGB colour with the alpha channel set to [alpha] (0..255). */
fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..255) { "Alpha $alpha is outside 0..255" }
    return (this and 0x00FFFFFF) or (alpha shl 24)
}
