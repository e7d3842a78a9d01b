/*
 * Sends analytics events, errors and crashes to AppMetrica. init configures and activates the
 * library before the base class init runs. Each tracked event then carries the stored super
 * properties merged with its own, and an exception is reported only when it has a message.
 */
package ru.dorvatra.rhythmerr.tracking

import android.content.Context
import com.prilevia.tools.VersionDetector
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import ru.dorvatra.rhythmerr.Application

class AppMetricaTracker : AbstractEventTracker() {

    override fun init(userIdentifier: String, context: Context) {
        // Debug builds report under a separate key from release builds, and a session times out
        // after 15 * 60 = 900 seconds of inactivity.
        val config = YandexMetricaConfig
                .newConfigBuilder(
                        if (VersionDetector.isDebugVersion()) "YOUR_APPMETRICA_DEBUG_API_KEY" else "YOUR_APPMETRICA_RELEASE_API_KEY")
                .withCrashReporting(true)
                .withNativeCrashReporting(true)
                .withSessionTimeout(15 * 60)
                .withLogs().build()

        YandexMetrica.activate(Application.instance.applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(Application.instance)

        super.init(userIdentifier, context)
    }

    override fun trackEvent(category: Category, action: String, properties: EventProperties) {
        // With map addition, an event property overrides a super property that has the same key;
        // the category is not sent.
        YandexMetrica.reportEvent(action, superProperties + properties.asMap())
    }

    override fun setSuperProperty(key: String, value: Any?) {
        superProperties[key] = value.toString()
    }

    override fun trackException(exception: Throwable) {
        // Exceptions without a message are not reported
        exception.message?.let {
            YandexMetrica.reportError(it, exception)
        }
    }

    private val superProperties = mutableMapOf<String, Any>()
}
