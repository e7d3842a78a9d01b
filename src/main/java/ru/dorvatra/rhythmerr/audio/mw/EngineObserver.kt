/*
 * Receives notifications from the native audio engine and routes them. A reached sync position
 * tells the sequencer that the sequence finished, and a hardware-unavailable error restarts the
 * engine. A position update is split into two 16-bit values and passed to the sequencer. Every
 * other id is only written to the verbose log. Each integer id is read as an index into the
 * Notifications.ids values, which are cached once. Exceptions in the two-argument handler are
 * logged and sent to the tracker.
 */
package ru.dorvatra.rhythmerr.audio.mw

import android.util.Log

import nl.igorski.lib.audio.MWEngine
import nl.igorski.lib.audio.nativeaudio.Notifications

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.tracking.EventTracker

class EngineObserver(private val audioEngine: MwAudioEngine) :
    MWEngine.IObserver, KoinComponent {

    private val tracker: EventTracker by inject()
    /**
     * Read once at construction, so a later change to the log level has no effect on this
     * instance.
     */
    private val verboseLogging = Log.isLoggable(LOG_TAG, Log.VERBOSE)

    private val notificationEnumValues = Notifications.ids.values()

    override fun handleNotification(notificationId: Int) {
        // Using the id as an index means it must be within the range of Notifications.ids.
        when (notificationEnumValues[notificationId]) {
            Notifications.ids.SYNC_CALLBACK_POSITION_REACHED -> {
                vLog { "Sequence finish notification received" }
                audioEngine.sequencer.onSequenceFinished()
            }

            Notifications.ids.ERROR_HARDWARE_UNAVAILABLE -> {
                Log.w(LOG_TAG, "ERROR : received Open SL error callback from native layer")
                audioEngine.restart()
            }

            else -> {
                vLog { notificationEnumValues[notificationId].name }
            }
        }
    }

    override fun handleNotification(notificationId: Int, notificationValue: Int) {
        try {
            when (notificationEnumValues[notificationId]) {
                Notifications.ids.SEQUENCER_POSITION_UPDATED -> {
                    // Position is packed into the high 16 bits, the low 16 bits carry the second value
                    val position = notificationValue shr 16 and 0xFFFF
                    vLog { "Notified about position: $position" }
                    audioEngine.sequencer.updateCurrentPosition(
                        position,
                        (notificationValue and 0xFFFF)
                    )
                }

                else -> {
                    vLog { "${notificationEnumValues[notificationId].name}: $notificationValue" }
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, e.message, e)
            tracker.trackException(e)
        }
    }

    /**
     * The message is a lambda, so the string is built only when verbose logging is enabled.
     */
    fun vLog(valueFunc: () -> String) {
        if (verboseLogging) {
            Log.v(LOG_TAG, valueFunc())
        }
    }

    companion object {
        val LOG_TAG = "MwAudioEngine"
    }
}
