/*
 * Holds the fixed catalogue of bar templates and finds those that suit a requested note duration
 * and time signature. Each entry pairs a time signature with a list of notation masks, in which
 * the bracketed slots are later filled with a figure's notation by TemplatePatternGenerator. The
 * lookup in the companion object filters entries by time signature and by the bracketed slot of
 * the first mask, and reports an error event when nothing matches.
 */
package ru.dorvatra.rhythmerr.game.levels

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.TimeSignature
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

enum class LevelTemplate(val timeSignature: TimeSignature, vararg patternMasks: String) {
    COMBO("[2], 4, 4", "4, 4, [2]", "4, [2], 4", "4, (4), [2]", "[2], 4, (4)", "2, [2]", "[2], (4), 4"),
    COMBO2("(2), [2]", "(4), 4, [2]", "[2], [2]", "[2], 4, (4)", "(4), [2], 4", "4, [2], (4)", "(4), [2], (4)"),
    NO_PAUSES_4_8BARS_A("4, 4, [4], 4", "[4], 4, 4, 4", "[4],4,[4],4", "[4],[4],4,4", "4,[4],[4],4", "[4],[4],[4],4", "4,4,4,[4]", "4,[4],4,4"),
    NO_PAUSES_4_8BARS_B("4,4,[4],[4]", "[4],4,4,[4]", "4,[4],4,[4]", "4,[4],[4],[4]", "[4],4,[4],[4]", "[4],[4],4,[4]", "[4],[4],[4],[4]"),
    WITH_PAUSES_4_8BARS_A("[4],(4),(4),(4)", "4,[4],(4),(4)", "(4),4,[4],(4)", "(4),(4),4,[4]", "4,(4),[4],(4)", "[4],(4),[4],(4)", "(4),[4],(4),[4]", "(4),[4],[4],(4)"),
    WITH_PAUSES_4_8BARS_B("4,(4),(4),[4]", "(4),[4],4,(4)", "[4],4,(4),(4)", "(4),(4),[4],4", "(4),(4),[4],[4]", "[4],[4],(4),(4)"),
    SIZE_3_4(TimeSignature.SIZE_3_4, "4,[4],4", "[4],4,4", "4,4,[4]", "[4],[4],4", "4,[4],[4]", "[4],[4],[4]", "[4],4,[4]"),
    SIZE_3_4_WITH_PAUSES(TimeSignature.SIZE_3_4, "4,[4],(4)", "[4],4,(4)", "4,(4),[4]", "(4),[4],4", "[4],(4),4", "(4),4,[4]"),
    SIZE_3_4_WITH_PAUSES_ONLY(TimeSignature.SIZE_3_4, "(4),[4],(4)", "[4],(4),(4)", "(4),(4),[4]", "[4],[4],(4)", "(4),[4],[4]", "[4],(4),[4]"),
    SIZE_3_4_COMBO(TimeSignature.SIZE_3_4, "4,[2]", "[2],4", "(4),[2]", "[2],(4)"),
    SIZE_5_4_COMBO(TimeSignature.SIZE_5_4, "4,4,4,[2]", "4,4,[2],4", "4,[2],4,4", "[2],4,4,4", "4,4,[2],4", "4,4,4,[2]", "[2],4,4,4", "4,[2],4,4"),
    INTRO("4,4,4,4", "4,4,8,8,4", "8,8,4,4,4", "8,8,4,8,8,4", "8,8,8,8,4,4", "4,8,8,8,8,4", "4,4,4,8,8", "4,8,8,4,4");

    val patternMasks: List<String>

    /**
     * Entries that list only masks get TimeSignature.DEFAULT through this constructor. The first
     * nine entries, COMBO through WITH_PAUSES_4_8BARS_B plus INTRO, use it.
     */
    constructor(vararg patternMasks: String) : this(TimeSignature.DEFAULT, *patternMasks)

    /**
     * Copies the vararg array into a List so that patternMasks can be read by callers as an
     * ordinary collection.
     */
    init {
        this.patternMasks = patternMasks.toList()
    }

    companion object : KoinComponent {
        /**
         * Only the first mask of each entry is checked. For example, a duration whose symbol is
         * "2" builds "[2]", which matches COMBO ("[2], 4, 4") but not COMBO2, whose first mask is
         * "(2), [2]". An empty result is still returned after the error event is tracked.
         */
        fun findTemplates(duration: Duration, timeSignature: TimeSignature): Collection<LevelTemplate> {
            // Figure slot in a mask, e.g. "[4]"
            val durationMask = "[${duration.notationSymbol}]"
            val templates = values().filter {
                timeSignature == it.timeSignature && it.patternMasks.first().contains(durationMask)
            }
            if (templates.isEmpty()) {
                get<EventTracker>().trackEvent(Category.ERROR, "No template found", EventProperties.properties(
                        "duration" to duration,
                        "timeSignature" to timeSignature))
            }
            return templates
        }
    }
}
