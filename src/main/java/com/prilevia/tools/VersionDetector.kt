package com.prilevia.tools

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

/**
 * Tells a debug build from a release one by the manifest's debuggable flag, and the app's
 * version code; both are read once the application calls detectDebugVersionAndSaveFlag.
 */
object VersionDetector {

    /**
     * False until detectDebugVersionAndSaveFlag runs, so debugLog prints nothing before it.
     */
    private var debugVersion = false
    private var versionCode = 0L

    /**
     * The JVM name keeps this getter from clashing with isDebugVersion() below.
     */
    val isDebugVersion: Boolean
        @JvmName("debugVersionFlag") get() = debugVersion

    fun isDebugVersion(): Boolean = debugVersion

    fun getVersionCode(): Long = versionCode

    fun detectDebugVersionAndSaveFlag(context: Context) {
        debugVersion = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        versionCode = info.longVersionCode
    }
}
