// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): no server, so the config
// holds no values. Setting up, fetching and activating complete successfully with nothing new,
// and every getter gives its type's empty value, so the app's own defaults apply.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

class FirebaseRemoteConfig private constructor() {
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task(null)

    /** The result is whether fetched values were activated: with no server, none ever are. */
    fun fetchAndActivate(): Task<Boolean> = Task(false)

    /**
     * Always empty here; Firebase returns the key's fetched or in-app default value.
     */
    fun getString(key: String): String = ""

    fun getBoolean(key: String): Boolean = false

    fun getKeysByPrefix(prefix: String): Set<String> = emptySet()

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 0L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
