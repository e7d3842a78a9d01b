/*
 * Chooses exercise tempos in bpm. The stored tempo for the current skill's exercise type is
 * clamped between a fixed floor and a ceiling. That ceiling drops to a lower cap when any beat in
 * the skill's figures is shorter than a fifteenth of a whole note. nextTempo steps from the
 * running mode's tempo, moving down on request, above the ceiling, or when fails exceed the share
 * of passes allowed for the type.
 */
package ru.dorvatra.rhythmerr.game

import java.util.Random
import kotlin.math.max
import kotlin.math.min

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.rhythm.Beat

class TempoManager(): KoinComponent {
    val game by inject<RhythmGame>()
    val roadmap by inject<Roadmap>()
    val preferences by inject<Preferences>()

    companion object {
        val minTempo = 60
        val comfortTempo = 75
        val maxTempo = 105
        val maxTempoFor16th = 80

        fun startingTempoForSkillType(skillType: ExerciseType): Int {
            return when(skillType) {
                ExerciseType.QUESTION_AND_ANSWER -> comfortTempo
                ExerciseType.SIGHT_READING -> minTempo
            }
        }
    }

    /**
     * Clamps the stored tempo: a stored 50 reads as 60, and 100 reads as 80 when the skill has
     * sixteenth notes. The setter saves the value unclamped.
     */
    var currentUserTempo: Int get() {
        val skill = roadmap.currentSkill
        return min(max(
            preferences.getCurrentLevelTempo(skill.type, startingTempoForSkillType(skill.type)),
            minTempo),
            maxTempo(skill))
    }

    set(value) {
        preferences.setCurrentLevelTempo(roadmap.currentSkill.type, value)
    }

    fun nextTempo(forceSlowdown: Boolean = false): Int {
        val currentTempo = game.mode().tempoBpm
        val currentSkill = game.mode().skill
        val tempoChange =
            when {
                // At the floor, a forced slowdown keeps sight reading steady, while other types
                // still speed up because the next case wins.
                currentTempo <= minTempo && forceSlowdown && currentSkill.type == ExerciseType.SIGHT_READING -> 0
                currentTempo <= minTempo -> 1
                forceSlowdown -> -1
                currentTempo > maxTempo(currentSkill) -> -1
                errorThresholdExceeded(currentSkill, game.exerciseContext().exerciseStatistics) -> -1
                else -> 1
            }

        // Sight reading speeds up in smaller steps
        val randRange = if(currentSkill.type == ExerciseType.SIGHT_READING && tempoChange > 0) 4 else 10
        // The step is 3 to 12 bpm, or 3 to 6 when sight reading speeds up.
        return currentTempo + tempoChange * (Random().nextInt(randRange) + 3)
    }

    private fun maxTempoForFigures(vararg figures: RhythmicFigure): Int {
        val beats = mutableListOf<Beat>()
        figures.forEach { beats.addAll(it.pattern.sequence()) }
        beats.forEach {
            // A sixteenth (0.0625) falls below 1/15 (about 0.067), but an eighth does not.
            if(it.duration().partOfWhole() < (1.0f / 15)) {
                return maxTempoFor16th
            }
        }
        return maxTempo
    }

    fun maxTempo(): Int = maxTempo(roadmap.currentSkill)
    fun minTempo(): Int = minTempo

    private fun maxTempo(skill: Skill): Int = maxTempoForFigures(*skill.figures.toTypedArray())

    private fun errorThresholdExceeded(skill: Skill, exerciseStatistics: Statistics): Boolean =
        when(skill.type) {
            // Integer division sets the limit: with 8 passes, 3 fails trip it; with 3 passes, one
            // fail does.
            ExerciseType.QUESTION_AND_ANSWER -> exerciseStatistics.failCount > exerciseStatistics.passCount/4
            ExerciseType.SIGHT_READING -> exerciseStatistics.failCount > exerciseStatistics.passCount
        }
}
