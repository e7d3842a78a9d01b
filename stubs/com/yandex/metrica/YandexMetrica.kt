// Stand-in for Yandex AppMetrica (com.yandex.metrica): no server. Events and errors reported
// after activation are written to the log when the config asks for logs, and otherwise dropped.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

class YandexMetricaConfig private constructor(val apiKey: String, val logs: Boolean) {
    class Builder internal constructor(private val apiKey: String) {
        private var logs = false

        /**
         * Ignored here; AppMetrica uses this to turn crash reporting on or off.
         */
        fun withCrashReporting(enabled: Boolean) = this

        fun withNativeCrashReporting(enabled: Boolean) = this

        fun withSessionTimeout(seconds: Int) = this

        fun withLogs() = apply { logs = true }

        fun build() = YandexMetricaConfig(apiKey, logs)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    @Volatile
    private var config: YandexMetricaConfig? = null

    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    fun enableActivityAutoTracking(application: Application) {}

    fun reportEvent(eventName: String, attributes: Map<String, Any?>) = log("Event $eventName $attributes", null)

    fun reportError(message: String, error: Throwable) = log("Error $message", error)

    private fun log(message: String, error: Throwable?) {
        if (config?.logs == true) Log.d("AppMetrica", message, error)
    }
}
