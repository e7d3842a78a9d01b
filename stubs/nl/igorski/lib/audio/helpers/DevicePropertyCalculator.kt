// Stand-in for MWEngine's DevicePropertyCalculator (nl.igorski.lib.audio.helpers): the device's
// native output sample rate and buffer size as AudioManager reports them, with common values
// where it reports none.
package nl.igorski.lib.audio.helpers

import android.content.Context
import android.media.AudioManager

object DevicePropertyCalculator {
    fun getRecommendedSampleRate(context: Context): Int =
        property(context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: 48000

    fun getRecommendedBufferSize(context: Context): Int =
        property(context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: 256

    private fun property(context: Context, name: String): Int? =
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?.getProperty(name)?.toIntOrNull()?.takeIf { it > 0 }
}
