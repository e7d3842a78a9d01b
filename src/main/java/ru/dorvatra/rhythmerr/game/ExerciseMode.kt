/*
 * Serializable exercise settings whose defaults are taken when it is constructed: Roadmap's
 * current skill, default music params, and the accuracy level from a Koin-provided
 * AccuracyManager. Type, time signature and tempo are read through from skill and music params.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import ru.dorvatra.rhythmerr.audio.MusicParams
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

data class ExerciseMode(
    val skill: Skill = Roadmap.currentSkill,
    val musicParams: MusicParams = MusicParams(),
    val accuracyLevel: AccuracyManager.AccuracyLevel = fetchCurrentAccuracyLevel()
) : Serializable, KoinComponent {
    val type: ExerciseType
        get() = skill.type
    val timeSignature: TimeSignature
        get() = musicParams.timeSignature
    val tempoBpm: Int
        get() = musicParams.tempoBpm

    companion object : KoinComponent {
        /**
         * Looks up AccuracyManager through Koin on each call, so Koin must be started before a
         * default ExerciseMode is built.
         */
        fun fetchCurrentAccuracyLevel(): AccuracyManager.AccuracyLevel = get<AccuracyManager>().accuracyLevel
    }
}
