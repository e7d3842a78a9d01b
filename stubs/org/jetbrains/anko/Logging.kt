// Stands in for Anko's logging helpers (org.jetbrains.anko.AnkoLogger, info, error), which no
// registry serves: messages go to android.util.Log under the implementing class's name.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    /** Log tag: the class name, cut to the 23 characters older Android versions accept. */
    val loggerTag: String
        get() = javaClass.simpleName.ifEmpty { "AnkoLogger" }.take(23)
}

fun AnkoLogger.info(message: Any?) {
    // Anko checks Log.isLoggable first; not here.
    Log.i(loggerTag, message.toString())
}

fun AnkoLogger.error(message: Any?, thr: Throwable?) {
    Log.e(loggerTag, message.toString(), thr)
}
