// Stand-in for MWEngine's Notifications (nl.igorski.lib.audio.nativeaudio): the ids of the
// engine's observer notifications, sent as their ordinals.
package nl.igorski.lib.audio.nativeaudio

object Notifications {
    enum class ids {
        ERROR_HARDWARE_UNAVAILABLE,
        SEQUENCER_POSITION_UPDATED,
        SYNC_CALLBACK_POSITION_REACHED,
    }
}
