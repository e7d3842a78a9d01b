/*
 * Owns the MWEngine audio engine behind a nullable core that init creates and release tears down.
 * Core builds the native engine, reports buffer size and sample rate to the tracker, opens output,
 * starts it and wraps the sequencer controller in an MwSequencer. restart chains release and init
 * on the audio scope.
 */
package ru.dorvatra.rhythmerr.audio.mw

import android.content.Context
import android.util.Log
import kotlinx.coroutines.launch
import nl.igorski.lib.audio.MWEngine
import nl.igorski.lib.audio.helpers.DevicePropertyCalculator
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.audio.AudioEngine
import ru.dorvatra.rhythmerr.game.isUsingBluetoothAudio
import ru.dorvatra.rhythmerr.tracking.EventTracker

class MwAudioEngine(val appContext: Context) : AudioEngine, KoinComponent {

    /**
     * Both values are read from the device once, at construction, and reused by every core that
     * init creates.
     */
    override val sampleRate: Int = DevicePropertyCalculator.getRecommendedSampleRate(appContext)
    override val bufferSize: Int = DevicePropertyCalculator.getRecommendedBufferSize(appContext)

    private val scopes: CoroutineScopes by inject()

    private var core: Core? = null


    /**
     * Throws before init has run and again after release, since it reads through the nullable
     * core.
     */
    override val sequencer: MwSequencer get() {
        return core?.sequencer ?: throw IllegalStateException("Audio mwEngine is not initialized")
    }

    /**
     * Calling init twice is allowed: an existing core is released first, so only one MWEngine is
     * alive at a time.
     */
    override suspend fun init() = scopes.withAudioContext {
        if (core != null) {
            Log.w(LOG_TAG, "Audio mwEngine is already initialized, disposing...")
            release()
        }
        core = Core()
    }

    override suspend fun release() = scopes.withAudioContext {
        core?.dispose()
        core = null
    }

    /**
     * Returns before the restart finishes; while the launched job sits between release and init,
     * core is null and sequencer throws.
     */
    internal fun restart() {
        scopes.audio.launch {
            Log.w(LOG_TAG, "Audio mwEngine restart...")
            release()
            init()
        }
    }

    private inner class Core {

        val mwEngine: MWEngine
        var sequencer: MwSequencer

        init {
            mwEngine = MWEngine(
                    appContext,
                    EngineObserver(this@MwAudioEngine),
                    appContext.isUsingBluetoothAudio().not()
            )

            val tracker: EventTracker = get()

            tracker.setSuperProperty("Audio buffer size, samples", bufferSize)
            tracker.setSuperProperty("Audio sample rate, Hz", sampleRate)

            mwEngine.createOutput(sampleRate, bufferSize)
            mwEngine.start()
            val sequencerController = mwEngine.sequencerController
            sequencer =
                    MwSequencer(
                            sequencerController,
                            bufferSize,
                            sampleRate
                    )
            Log.i(LOG_TAG, "Audio mwEngine core started")
        }

        internal suspend fun dispose() {
            // The sequencer is shut down before the engine it controls is disposed.
            sequencer.shutdown()
            mwEngine.dispose()
            Log.i(LOG_TAG, "Audio mwEngine core disposed")
        }
    }

    companion object {

        const val LOG_TAG = "MwAudioEngine"
    }
}
