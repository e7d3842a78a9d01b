/*
 * Collects device, OS, app version and user identifiers once at construction and formats them into
 * a subject suffix and a signature block for support messages. Each property is computed once when
 * the object is built, and the later ones reuse the earlier ones.
 */
package ru.dorvatra.rhythmerr.ui.qa

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.tracking.UserIdentification

internal class ServiceInfoProvider(val context: Context) : KoinComponent {
    val userIdentification: UserIdentification by inject()
    /**
     * Colons become the letter "s", so "a:b" becomes "asb".
     */
    val userID = userIdentification.userId.replace(":", "s")
    /**
     * Avoids repeating the manufacturer when the model name already starts with it.
     */
    val deviceName = when (Build.MODEL.startsWith(Build.MANUFACTURER)) {
        true -> Build.MODEL
        false -> "" + Build.MANUFACTURER + " " + Build.MODEL
    }
    val appVersion = appVersion()
    val androidVersion = "" + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")"
    val subjectPostfix = " [${userID}]"
    /**
     * trimIndent removes the shared leading indentation and drops the blank first and last lines.
     */
    val signature = """
        ------------------------------------
        App version: $appVersion
        OS version: $androidVersion
        Device: $deviceName
        Service ID: $userID
        ------------------------------------
        
    """.trimIndent()

    private fun appVersion(): String {
        return try {
            // A missing package yields "Unknown" instead of failing construction.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }
}
