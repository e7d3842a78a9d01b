/*
 * Links selected roadmap skills to the intro slides shown before them. When the manager is built,
 * it takes three tests: 3/4 time, sight reading, and figures that need strict accuracy. For each
 * test it finds the first matching skill in roadmap order and pairs it with that test's slides.
 * getSlidesForSkill then looks a skill up in the resulting map.
 */
package ru.dorvatra.rhythmerr.game.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class SlidesManager : KoinComponent {

    private val roadmap: Roadmap by inject()
    private val abTestManager: AbTestManager by inject()

    private fun slidesForFirstSkill(
            predicate: (Skill) -> Boolean, vararg introSlides: InfoSlide
    ): Pair<Skill, List<InfoSlide>> {
        // first throws NoSuchElementException if no skill matches, so building the manager fails
        // when the roadmap has no skill of one of the three kinds.
        val skill = roadmap.skillsList.first(predicate)
        return skill to introSlides.toList()
    }

    /**
     * Built when the instance is created, which first reads the lazily injected roadmap; if two
     * tests pick the same skill, mapOf keeps only the later pair's slides.
     */
    private val slidesMapping = mapOf(
            slidesForFirstSkill({ it.timeSignature == TimeSignature.SIZE_3_4 },
                    InfoSlide(R.string.explain_music_size_3_4, R.drawable.music_size_3_4)
            ),
            slidesForFirstSkill({ it.type == ExerciseType.SIGHT_READING },
                    InfoSlide(R.string.sight_read_comment_1),
                    InfoSlide(R.string.sight_read_comment_2),
                    InfoSlide(R.string.sight_read_comment_3),
                    InfoSlide(R.string.sight_read_comment_4)
            ),
            slidesForFirstSkill({ it.figures.intersect(AccuracyManager.figuresToCheckStrict).isNotEmpty() },
                    InfoSlide(R.string.higher_precision_required)
            ),
    )

    /**
     * Returns null for any skill that is not the first match of one of the tests; the lookup
     * depends on Skill's equals and hashCode.
     */
    fun getSlidesForSkill(skill: Skill): List<InfoSlide>? {
        return slidesMapping[skill]
    }
}
