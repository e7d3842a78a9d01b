/*
 * Builds and logs the message only when VersionDetector.isDebugVersion() returns true.
 */
package ru.dorvatra.rhythmerr.tools

import android.util.Log
import com.prilevia.tools.VersionDetector

fun debugLog(messageExpr: () -> String) {
    if (VersionDetector.isDebugVersion()) {
        Log.d("Rhythmerr-DEBUG", messageExpr());
    }
}
