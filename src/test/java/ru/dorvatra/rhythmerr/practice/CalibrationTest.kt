package ru.dorvatra.rhythmerr.practice

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.recognition.nn.sound
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.LatencyCalibrationState

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    /** The microphone: room noise in real time. */
    init {
        val noise = sound(0.01)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    Thread.sleep(10)
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = noise[i % noise.size]
                    return sizeInShorts
                }
            }
        }
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun calibrate() = startMain(Intents.calibrateAudioLatency(Application.context)).get()

    @Test
    fun withoutTheMicrophoneCalibrationAsksForIt() {
        val activity = calibrate()
        pumpUntil(screen = activity) { activity.visible(R.id.mainAction) }
        assertEquals(activity.getString(R.string.calibration_audio_record_permission_explain), activity.text(R.id.userMessage))
        activity.click(R.id.mainAction)
        shadowOf(Application.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pumpUntil(screen = activity) { state() is LatencyCalibrationState && activity.visible(R.id.continueButton) }
    }
}
