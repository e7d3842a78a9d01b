/*
 * Keeps an ordered curriculum of rhythm skills, split into named groups, and tracks the learner's
 * position in it through stored preferences. The group map is built once at construction, and the
 * flat list and the skill-to-group map are derived from it. A skill's position anywhere in the
 * class is its index in that flat list. The current and highest-reached skills are stored only as
 * id strings, so each read resolves the id back against the list, and each write also pushes
 * metrics to the event tracker. Companion extensions let any Skill ask for its index or group
 * through the Koin-registered Roadmap.
 */
package ru.dorvatra.rhythmerr.game.levels

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.rhythm.TimeSignature
import ru.dorvatra.rhythmerr.tracking.CoreEventNames
import ru.dorvatra.rhythmerr.tracking.EventTracker

/**
 * Must be resolvable from Koin as Roadmap, since the companion helpers call get<Roadmap>() rather
 * than using this instance, and the index() calls in the methods below go through that registered
 * instance.
 */
class Roadmap : KoinComponent {

    /**
     * Resolved lazily on first use, so constructing a Roadmap does not read preferences; holds the
     * persisted current, max-achieved and max-finished skill markers.
     */
    private val preferences by inject<Preferences>()
    /**
     * Receives level metrics whenever currentSkill or maxAchievedSkill is assigned.
     */
    private val tracker by inject<EventTracker>()

    /**
     * buildMap keeps insertion order, so the order of the put calls below is the order in which
     * skillsList is flattened. Group keys compare by resource id, so reusing an id in a second put
     * would replace the earlier list rather than add a group.
     */
    val groupedSkills: Map<Group, List<Skill>> = buildMap {
        // This group's size, nine skills, is also the cut-off used by chooseRandomSkillAsCurrent,
        // so adding or removing skills here shifts which skills a random pick can land on.
        put(
            key = Group(R.string.group_beginner),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F1)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F2)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F4)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F5)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F1), TimeSignature.SIZE_3_4),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F2), TimeSignature.SIZE_3_4),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F1, RhythmicFigure.F2), TimeSignature.SIZE_3_4),
                Skill.SightReading(arrayOf(RhythmicFigure.F1, RhythmicFigure.F2)),
                Skill.SightReading(arrayOf(RhythmicFigure.F1, RhythmicFigure.F2), TimeSignature.SIZE_3_4),
            )
        )
        put(
            key = Group(R.string.group_sixteenth),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F7)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F7)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F7), TimeSignature.SIZE_3_4),

                Skill.SightReading(arrayOf(RhythmicFigure.F6, RhythmicFigure.F7)),
                Skill.SightReading(arrayOf(RhythmicFigure.F6, RhythmicFigure.F7), TimeSignature.SIZE_3_4),
            )
        )
        put(
            key = Group(R.string.group_more_16),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F8)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F8)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F8), TimeSignature.SIZE_3_4),

                Skill.SightReading(
                    arrayOf(
                        RhythmicFigure.F6,
                        RhythmicFigure.F7,
                        RhythmicFigure.F8,
                        RhythmicFigure.F1,
                        RhythmicFigure.F2,
                    )
                ),
                Skill.SightReading(
                    pattern = arrayOf(
                        RhythmicFigure.F6,
                        RhythmicFigure.F7,
                        RhythmicFigure.F8,
                        RhythmicFigure.F1,
                        RhythmicFigure.F2,
                    ),
                    timeSignature = TimeSignature.SIZE_3_4
                ),
            )
        )
        put(
            key = Group(R.string.group_triplets),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET_23)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET_13)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET_12)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_23)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_13)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_12)),
                Skill.RepeatPattern(
                    arrayOf(
                        RhythmicFigure.TRIPLET,
                        RhythmicFigure.TRIPLET_12,
                        RhythmicFigure.TRIPLET_13,
                        RhythmicFigure.TRIPLET_12
                    ),
                    TimeSignature.SIZE_3_4
                ),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_23)),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_13)),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_12)),
                Skill.SightReading(
                    pattern = arrayOf(
                        RhythmicFigure.TRIPLET,
                        RhythmicFigure.TRIPLET_12,
                        RhythmicFigure.TRIPLET_13,
                        RhythmicFigure.TRIPLET_12
                    ),
                    TimeSignature.SIZE_3_4
                ),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET_2)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET_3)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_2)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_3)),
                Skill.RepeatPattern(
                    arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_2, RhythmicFigure.TRIPLET_3),
                    TimeSignature.SIZE_3_4
                ),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_2)),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_3)),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.TRIPLET_2, RhythmicFigure.TRIPLET_3),
                    TimeSignature.SIZE_3_4
                ),
            )
        )
        put(
            key = Group(R.string.group_shuffle),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F9)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F9)),

                Skill.SightReading(arrayOf(RhythmicFigure.F9, RhythmicFigure.F6)),
            )
        )
        put(
            key = Group(R.string.group_ya_16),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F10)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F10, RhythmicFigure.F6)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F9, RhythmicFigure.F10, RhythmicFigure.F6), TimeSignature.SIZE_3_4),

                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F10, RhythmicFigure.F6),
                ),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F9, RhythmicFigure.F10, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4
                ),
            )
        )
        put(
            key = Group(R.string.group_half_triplets),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.HALF_TRIPLET_INTRO)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.HALF_TRIPLET)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.HALF_TRIPLET), TimeSignature.SIZE_3_4),

                Skill.SightReading(arrayOf(RhythmicFigure.HALF_TRIPLET)),
                Skill.SightReading(arrayOf(RhythmicFigure.HALF_TRIPLET), TimeSignature.SIZE_3_4),
            )
        )
        put(
            key = Group(R.string.group_advanced),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F11)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F11)),
                Skill.SightReading(arrayOf(RhythmicFigure.F11, RhythmicFigure.F6)),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F12)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F12)),
                Skill.RepeatPattern(
                    pattern = arrayOf(RhythmicFigure.F11, RhythmicFigure.F12, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4,
                ),
                Skill.SightReading(arrayOf(RhythmicFigure.F12, RhythmicFigure.F6)),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F11, RhythmicFigure.F12, RhythmicFigure.F6),
                ),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F11, RhythmicFigure.F12, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4
                ),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F13)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F13)),
                Skill.SightReading(arrayOf(RhythmicFigure.F13, RhythmicFigure.F6)),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F14)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F14)),
                Skill.RepeatPattern(
                    pattern = arrayOf(RhythmicFigure.F13, RhythmicFigure.F14, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4,
                ),

                Skill.SightReading(arrayOf(RhythmicFigure.F14, RhythmicFigure.F6)),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F13, RhythmicFigure.F14, RhythmicFigure.F6),
                ),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F13, RhythmicFigure.F14, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4
                ),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F15)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F15)),
                Skill.SightReading(arrayOf(RhythmicFigure.F15, RhythmicFigure.F6)),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F16)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F16)),
                Skill.RepeatPattern(
                    pattern = arrayOf(RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4,
                ),

                Skill.SightReading(arrayOf(RhythmicFigure.F16, RhythmicFigure.F6)),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F6),
                ),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F6),
                    timeSignature = TimeSignature.SIZE_3_4
                ),

                Skill.RepeatPattern(arrayOf(RhythmicFigure.F17)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.F6, RhythmicFigure.F17)),
                Skill.RepeatPattern(
                    pattern = arrayOf(RhythmicFigure.F6, RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F17),
                    timeSignature = TimeSignature.SIZE_3_4,
                ),

                Skill.SightReading(arrayOf(RhythmicFigure.F17, RhythmicFigure.F6)),
                Skill.SightReading(arrayOf(RhythmicFigure.F6, RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F17)),
                Skill.SightReading(
                    pattern = arrayOf(RhythmicFigure.F6, RhythmicFigure.F15, RhythmicFigure.F16, RhythmicFigure.F17),
                    timeSignature = TimeSignature.SIZE_3_4
                ),
            )
        )
        put(
            key = Group(R.string.group_triplets_with_eights),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F1)),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F1)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F1), TimeSignature.SIZE_3_4),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F1), TimeSignature.SIZE_3_4),
            )
        )
        put(
            key = Group(R.string.group_triplets_with_16th),
            value = listOf(
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F6)),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F6)),
                Skill.RepeatPattern(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F6), TimeSignature.SIZE_3_4),
                Skill.SightReading(arrayOf(RhythmicFigure.TRIPLET, RhythmicFigure.F6), TimeSignature.SIZE_3_4),
            )
        )
    }

    /**
     * Declared after groupedSkills because Kotlin initializes properties in declaration order, and
     * an earlier position would read an uninitialized map. toMap keeps the last pair for a key, so
     * two skills that compare equal in different groups would both map to the later group.
     */
    private val skillGroupMapping = groupedSkills.flatMap { (group, skills) -> skills.map { it to group } }.toMap()

    /**
     * Flattened in group order, so index 0 is the first beginner skill and index 9 is the first
     * skill of the second group. The stored finished index and humanIndex both refer to positions
     * in this list.
     */
    val skillsList = groupedSkills.values.flatten()

    /**
     * Not cached: each read resolves the stored id again, and a missing or unknown id reads as the
     * first skill without being written back.
     */
    var currentSkill
        get() = skillByIdOrFirst(preferences.currentSkillString)
        set(value) {
            // Persists only the id string, and the getter rebuilds the Skill from it.
            preferences.currentSkillString = value.id()
            // shortId and the 1-based index are sent on every assignment, including when the same
            // skill is assigned again.
            tracker.setMetric(CoreEventNames.LEVEL.ID_PROPERTY, value.shortId())
            tracker.setMetric(CoreEventNames.LEVEL.INDEX_PROPERTY, value.humanIndex())
        }

    /**
     * Highest skill the learner has been moved to; moveToNextSkill only ever raises it, but the
     * setter itself accepts any skill.
     */
    var maxAchievedSkill
        get() = skillByIdOrFirst(preferences.maxAchievedSkillString)
        set(value) {
            preferences.maxAchievedSkillString = value.id()
            // These metric names are literal strings, whereas currentSkill uses CoreEventNames
            // constants.
            tracker.setMetric("Max achieved skill", value.shortId())
            tracker.setMetric("Max achieved skill index", value.humanIndex())
        }

    /**
     * A null id and an id that matches no skill both give the first skill, for example a stored id
     * for a skill that is not in groupedSkills.
     */
    private fun skillByIdOrFirst(skillIdOrNull: String?): Skill =
        skillIdOrNull?.let {
            // find returns the first match, so if two skills share an id, the earlier one in
            // skillsList wins.
            skillsList.find { it.id() == skillIdOrNull } ?: skillsList.first()
        } ?: skillsList.first()

    /**
     * Null when the current skill is the last one, or when index() returns -1.
     */
    val nextSkill: Skill?
        get() = currentSkill.index().let {
            // Example: the current skill at index 8, the last beginner skill, gives index 9, the
            // first skill of the next group; at index size-1 the check fails and the result is
            // null.
            if (it >= 0 && it < skillsList.size - 1) {
                skillsList[it + 1]
            } else null
        }

    /**
     * Checks only that a non-empty current skill id is stored; it does not consult
     * maxFinishedSkillIndex.
     */
    fun hasFinishedSomething() = !preferences.currentSkillString.isNullOrEmpty()

    /**
     * Also true when no id or an unknown id is stored, since the getter then falls back to the
     * first skill.
     */
    fun isOnInitialSkill() = (currentSkill == skillsList.first())

    /**
     * Advances the current skill by one and keeps maxAchievedSkill at least that far; on the last
     * skill nothing moves and the last skill is returned. Example: current 4 and max 4 give
     * current 5 and max 5, while current 4 and max 10 give current 5 with max left at 10.
     */
    fun moveToNextSkill(): Skill {
        // Reads nextSkill once, before the assignment; the local shadows the property, so the
        // lines below use this value rather than recomputing it from the changed current skill.
        val nextSkill = nextSkill?.also { currentSkill = it } ?: currentSkill
        // Strict comparison: equal indices skip the setter, so its metrics are not re-sent.
        if (maxAchievedSkill.index() < nextSkill.index()) {
            maxAchievedSkill = nextSkill
        }
        return nextSkill
    }

    /**
     * Searches only the skills before the current one (take(index)) for the nearest with the given
     * type and the current time signature. The currentSkill getter is re-resolved from preferences
     * for each candidate. If nothing matches, including when the current skill is at index 0, last
     * throws NoSuchElementException, so callers need a matching earlier skill.
     */
    fun getLastDoneSkillOfType(exerciseType: ExerciseType): Skill =
        skillsList
            .take(currentSkill.index())
            .last { it.type == exerciseType && it.timeSignature == currentSkill.timeSignature }

    /**
     * Records completion as a high-water mark: doing an earlier skill again never lowers the
     * stored index.
     */
    fun onSkillDone(skill: Skill) {
        val skillIndex = skill.index()
        // Example: with 12 stored, a skill at index 7 leaves 12, and a skill at index 15 stores
        // 15.
        if (preferences.maxFinishedSkillIndex < skillIndex) {
            preferences.maxFinishedSkillIndex = skillIndex
        }
    }

    /**
     * Depends only on the last skill's index having been recorded by onSkillDone, not on every
     * skill having been done.
     */
    fun isAllSkillsDone() = preferences.maxFinishedSkillIndex == skillsList.size - 1

    /**
     * Compares by equality with the final skill; lastOrNull gives null only for an empty list, and
     * groupedSkills as built here is never empty.
     */
    fun currentSkillIsLast() = (currentSkill == skillsList.lastOrNull())

    /**
     * Excludes every skill of the first group, because index() reaches 9 only past the beginner
     * skills. Assigning currentSkill persists the pick and sends metrics but leaves
     * maxAchievedSkill unchanged, so the pick may sit ahead of or behind it.
     */
    fun chooseRandomSkillAsCurrent() {
        currentSkill = skillsList
            .filter { it.index() >= groupedSkills.entries.first().value.size }
            .random()
    }

    // Skill helpers that resolve the roadmap instance through Koin
    companion object : KoinComponent {
        /**
         * Shortcut for callers that hold no Roadmap reference; it resolves the registered Roadmap
         * on each access.
         */
        val currentSkill: Skill
            get() = get<Roadmap>().currentSkill

        /**
         * Null when the skill has no equal key in skillGroupMapping.
         */
        fun Skill.group() = get<Roadmap>().skillGroupMapping[this]
        /**
         * Linear search by equality that returns -1 for a skill not in skillsList; nextSkill
         * treats that value as having no successor.
         */
        fun Skill.index() = get<Roadmap>().skillsList.indexOf(this)
        /**
         * One-based position for display and metrics; an unknown skill gives 0.
         */
        fun Skill.humanIndex() = index() + 1
    }

    /**
     * Equality and hashing come from nameResId alone, which is what lets Group work as a key in
     * groupedSkills.
     */
    data class Group(val nameResId: Int = 0) {
        /**
         * A zero id, the default, means there is no name resource, so the result is an empty
         * string and getString is not called.
         */
        fun name(context: Context): String =
            if (nameResId != 0) {
                context.getString(nameResId)
            } else ""
    }
}
