// Stand-in for the Smartlook session-recording SDK (com.smartlook.sdk.smartlook): records nothing
// and sends nothing. It only keeps whether it was set up and asked to record; events are dropped.
package com.smartlook.sdk.smartlook

import android.app.Activity
import android.os.Bundle
import org.json.JSONObject

object Smartlook {
    @Volatile
    private var apiKey: String? = null

    @Volatile
    private var recording = false

    fun setup(apiKey: String, activity: Activity) {
        this.apiKey = apiKey
    }

    fun setUserIdentifier(identifier: String, sessionProperties: Bundle) {}

    fun trackCustomEvent(eventName: String, properties: JSONObject) {}

    fun isRecording(): Boolean = recording

    /** Recording starts only once set up. */
    fun startRecording() {
        recording = apiKey != null
    }

    /** No session is ever uploaded, so there is no dashboard page for it. */
    fun getDashboardSessionUrl(): String? = null
}
