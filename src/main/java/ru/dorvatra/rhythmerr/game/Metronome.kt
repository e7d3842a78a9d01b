/*
 * Schedules metronome clicks into a sequencer session, one sound per beat at evenly spaced phases
 * of each measure, with the first beat accented. An optional listener gets a tick synced to each
 * beat's sound and one stop call when the session finishes.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.audio.PlaySoundTask
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.audio.Sound
import ru.dorvatra.rhythmerr.audio.soundTask

class Metronome {
    private val playAccentedBeatTask: PlaySoundTask = soundTask(Sound.METRONOME_ACCENT, volume = soundLevel)
    /**
     * Plain beats play quieter than the accent: 0.4 × 0.83 ≈ 0.33.
     */
    private val playBeatTask: PlaySoundTask = soundTask(Sound.METRONOME, volume = soundLevel * 0.83f)

    @JvmOverloads
    suspend fun scheduleMeasures(session: SequencerSession, measureCount: Int, tickListener: Listener? = null) {
        val timeSignature = session.musicParams.timeSignature
        for (m in 0..<measureCount) {
            for (beat in 1 .. timeSignature.beats()) {
                // Phase is the beat's fraction of the measure: with 4 beats, beats 1 to 4 give 0,
                // 0.25, 0.5 and 0.75.
                val phase = (beat - 1.0f) / timeSignature.beats()
                val soundTask = if (beat == 1) playAccentedBeatTask else playBeatTask
                session.schedule(m, phase, soundTask)
                tickListener?.let {
                    session.schedule(m, phase, RunnableSequencerTask.SyncWithSound {  it.onTick(beatNumber = beat) })
                }
            }
        }
        tickListener?.let {
            session.scheduleFinishTask(RunnableSequencerTask { it.onStop() })
        }
    }

    interface Listener {
        suspend fun onTick(beatNumber: Int)
        suspend fun onStop()
    }


    companion object {
        private const val soundLevel = 0.4f
    }
}
