/*
 * Lists the playable sounds, each with an asset id and an optional library prefix. Both metronome
 * sounds override defaultLibrary with the companion's fixed metronome library, and the other
 * sounds default to "old".
 */
package ru.dorvatra.rhythmerr.audio

import org.koin.core.component.KoinComponent

enum class Sound(
    val assetId: String,
    val libraryPrefix: String? = null,
    defaultLibraryName: String? = "old"
) {
    BEAT("beat", "pattern_sound"), METRONOME(
        "metronome-basic",
        "metronome_sound"
    ) {
        override val defaultLibrary: String?
            get() = Companion.defaultMetronomeLibrary
    },
    METRONOME_ACCENT("metronome-accent", "metronome_sound") {
        override val defaultLibrary: String?
            get() = Companion.defaultMetronomeLibrary
    },
    BEEP("beep");

    companion object : KoinComponent {
        val defaultMetronomeLibrary: String
            get() = "mechanical"
    }

    /**
     * This is open so that entries can override it; the base value comes from the constructor
     * argument.
     */
    open val defaultLibrary: String? = defaultLibraryName

}
