/*
 * Schedules one measure of a pattern timeline into a sequencer session: at each item position it
 * places one beat sound, picked by that position's role in the measure, followed by every
 * registered on-beat task. Tasks added through addOnPatternBeatTask affect only later calls to
 * schedulePattern.
 */
package ru.dorvatra.rhythmerr.game

import kotlin.math.abs
import kotlin.math.roundToInt
import ru.dorvatra.rhythmerr.audio.PlaySoundTask
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.audio.SequencerTask
import ru.dorvatra.rhythmerr.audio.Sound
import ru.dorvatra.rhythmerr.audio.soundTask
import ru.dorvatra.rhythmerr.rhythm.PatternTimeline
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class PatternPlayer {
  private val onPatternBeatTasks = mutableListOf<SequencerTask>()

  /**
   * The three beat tasks use the same sound and differ only by the float argument: 0.9 for
   * accents, 0.8 for key beats and 0.7 for the rest.
   */
  private val playAccentBeatAction = soundTask(Sound.BEAT, 0.9f)
  private val playKeyBeatAction = soundTask(Sound.BEAT, 0.8f)
  private val playBeatAction = soundTask(Sound.BEAT, 0.7f)

  suspend fun schedulePattern(session: SequencerSession, timeline: PatternTimeline) {
    val timeSignature = timeline.timeSignature
    timeline.items.forEach {
      // Every item goes into measure 0, so the positions are read as offsets within a single
      // measure.
      session.schedule(measure = 0, position = it, soundTask = getSoundTaskForBeat(timeSignature, it))
      scheduleTasks(session, onPatternBeatTasks, it)
    }
  }

  private suspend fun scheduleTasks(session: SequencerSession, tasks: List<SequencerTask>, position: Float) {
    tasks.forEach {
      session.schedule(0, position, it)
    }
  }

  fun addOnPatternBeatTask(task: SequencerTask) {
    onPatternBeatTasks.add(task)
  }

  /**
   * Positions are compared with a 0.001 tolerance because they are floats.
   */
  private fun getSoundTaskForBeat(timeSignature: TimeSignature, time: Float): PlaySoundTask {
    return when {
      time < 0.001f -> playAccentBeatAction
      // Position 0.5 counts as an accent only when timeSignature.beats() returns 4.
      timeSignature.beats() == 4 && abs(time - 0.5f) < 0.001f -> playAccentBeatAction
      // Position 0.25 gives 0.25*4 = 1, then 1/4 = 0.25 and a difference of 0, so it is a key
      // beat; 0.125 rounds to 0.25, is 0.125 away, and gets the plain beat.
      abs(time - (time * 4).roundToInt() / 4f) < 0.001f -> playKeyBeatAction
      else -> playBeatAction
    }
  }
}
