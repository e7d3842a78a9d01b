/*
 * Loads one WAV asset per Sound into the native sample manager at construction, then builds sample
 * events for the given instrument. Samples are registered under each sound's name, which
 * getSampleForSound uses to find them again.
 */
package ru.dorvatra.rhythmerr.audio.mw

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.prilevia.tools.VersionDetector
import java.io.BufferedInputStream
import java.io.IOException
import nl.igorski.lib.audio.nativeaudio.BaseInstrument
import nl.igorski.lib.audio.nativeaudio.JavaUtilities
import nl.igorski.lib.audio.nativeaudio.SampleEvent
import nl.igorski.lib.audio.nativeaudio.SampleManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.audio.Sound
import ru.dorvatra.rhythmerr.audio.common.WavFile

class SoundSampleHolder(private val instrument: BaseInstrument) : KoinComponent {

    @Throws(IOException::class, WavFile.WavFileException::class)
    fun loadSamples() {
        val assets = Application.context.assets
        val sharedPref =
                PreferenceManager.getDefaultSharedPreferences(get<Context>())

        for (sound in Sound.values()) {
            // With a library prefix, the stored library choice or the sound's default becomes the
            // file prefix, e.g. stored "wood" and asset id "kick" give sounds/wood-kick.wav;
            // without a prefix, sounds/kick.wav.
            val prefix =
                    sound.libraryPrefix?.let {
                        sharedPref.getString(
                                it,
                                sound.defaultLibrary
                        )!! + "-"
                    } ?: ""
            val assetPath = "sounds/${prefix}${sound.assetId}" + ".wav"
            // use closes the WAV stream after each sample is registered; the frame array is passed
            // for both buffer arguments.
            WavFile(BufferedInputStream(assets.open(assetPath))).use {
                val frames = it.readAllFrames()
                JavaUtilities.createSampleFromBuffer(
                        sound.name,
                        frames.size,
                        1,
                        frames,
                        frames
                )
            }
        }
    }

    /**
     * Loading runs at construction, so any IO or WAV error makes the constructor throw it wrapped
     * in a RuntimeException.
     */
    init {
        try {
            if (VersionDetector.isDebugVersion()) {
                Log.d("Rhythmerr-DEBUG", "Loading sound samples")
            }
            loadSamples()
            if (VersionDetector.isDebugVersion()) {
                Log.d("Rhythmerr-DEBUG", "Sound samples cached!")
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * Each call returns a new SampleEvent; the lookup succeeds because init already loaded the
     * sample under this name.
     */
    fun getSampleForSound(sound: Sound): SampleEvent {
        val sampleEvent = SampleEvent(instrument)
        sampleEvent.sample = SampleManager.getSample(sound.name)
        return sampleEvent
    }
}
