/*
 * Cuts the patterns generated for a set of rhythmic figures into batches and serves them one batch
 * at a time. buildTemplates uses the fixed intro masks for a lone F1 in the default time
 * signature. Otherwise it covers every matching level template, grouping each template's patterns
 * by the size of its mask list, then resumes at the batch whose id is stored in preferences.
 * moveToNextTemplate drops the head, rebuilds when the list runs dry and stores the new head's id.
 * Preferences are fetched from Koin on each access.
 */
package ru.dorvatra.rhythmerr.game.levels

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.ExerciseMode
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.rhythm.CustomDuration
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternNotationSupport
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class FigurePatternBatchQueue(
    val timeSignature: TimeSignature,
    private var figures: Set<RhythmicFigure>
) : Serializable, KoinComponent {

    /**
     * Takes the time signature and the skill's figures from the exercise mode.
     */
    constructor(mode: ExerciseMode) : this(mode.timeSignature, mode.skill.figures.toSet())

    private val preferences: Preferences
        get() = get()
    private val abTestManager: AbTestManager
        get() = get()

    private fun Set<RhythmicFigure>.isOnboarding() =
        this.size == 1 && this.contains(RhythmicFigure.F1) && timeSignature == TimeSignature.DEFAULT

    /**
     * Built during construction, after figures and timeSignature are set; building also reads the
     * stored batch id.
     */
    private var batches: MutableList<Batch> = this.buildTemplates()

    private fun buildTemplates(): MutableList<Batch> {
        if (this.figures.isOnboarding()) {
            val patternParser = PatternNotationSupport()

            return mutableListOf(
                Batch(
                    BatchId(LevelTemplate.INTRO, 0),
                    LevelTemplate.INTRO.patternMasks.map { patternParser.parsePattern(it) }
                )
            )
        } else {
            val patternBatches = this
                .getTemplates(this.figures)
                .map { levelTemplate ->
                    val patterns = TemplatePatternGenerator(levelTemplate, this.figures)
                        .getPatterns()
                        .let { if (this.figures.size > 1) it.shuffled() else it } // shuffle template patterns on more than one figure

                    // Example: a template with 4 masks and 10 patterns gives batches 0, 1 and 2,
                    // holding 4, 4 and 2 patterns.
                    patterns.withIndex()
                        .groupBy { it.index / levelTemplate.patternMasks.size }
                        .map { (patternBatchNo, patternEntries) ->
                            Batch(
                                BatchId(levelTemplate, patternBatchNo),
                                patternEntries.map { it.value }
                            )
                        }
                }
                .flatten()

            // resume from the stored batch if it is still among the built ones
            val currentPatternBatchId = preferences.currentPatternBatchId
            // Ids are compared as "template/number" strings. If none matches, dropWhile leaves
            // nothing and the full list is used.
            val restoredBatches = currentPatternBatchId
                ?.let { batchId ->
                    patternBatches
                        .dropWhile { it.id.toString() != batchId }
                        .takeIf { it.isNotEmpty() }
                }
                ?: patternBatches

            return restoredBatches.toMutableList()
        }
    }

    private fun getTemplates(figures: Set<RhythmicFigure>) =
        LevelTemplate.findTemplates(figures.placeholderDurationFor(), timeSignature)

    fun getCurrentBatch(): List<Pattern>? = this.batches.firstOrNull()?.patterns

    fun batchCount(): Int = this.batches.size

    /**
     * True while at least one batch follows the current one.
     */
    fun hasMoreTemplates() = this.batchCount() > 1

    /**
     * After the last batch is removed, the queue is rebuilt from its first batch so getCurrentBatch
     * keeps returning patterns; the new head's id is stored for resuming.
     */
    fun moveToNextTemplate() {
        // On an empty list the removal is skipped, but the rebuild below still runs.
        if (this.batches.isNotEmpty())
            this.batches.removeAt(0)

        if (this.batches.isEmpty()) {
            // The finished last batch's id must not be resumed: the rebuild starts from the first
            preferences.currentPatternBatchId = null
            this.rebuildTemplates()
        }

        preferences.currentPatternBatchId = this.batches.firstOrNull()?.id?.toString()
    }

    /**
     * The advance stores the next id from the old list. The rebuild for the new figures resumes
     * there only if the new batches contain that id, otherwise it starts at the first batch.
     */
    fun updateFigures(figures: Set<RhythmicFigure>) {
        this.figures = figures
        this.moveToNextTemplate()
        this.rebuildTemplates()
    }

    private fun rebuildTemplates() {
        this.batches = this.buildTemplates()
    }

    /**
     * An empty set throws; with more than two figures only the first and last count. Example:
     * partOfWhole values 0.25 and 0.125 give a CustomDuration of 0.375.
     */
    private fun Set<RhythmicFigure>.placeholderDurationFor(): Duration =
        when (this.size) {
            0 -> throw IllegalStateException("No figures specified")
            1 -> this.first().duration
            else -> CustomDuration(this.first().duration.partOfWhole() + this.last().duration.partOfWhole())
        }

    /**
     * Covers only batches not yet removed, with duplicate patterns collapsed.
     */
    fun getAllPatternsSet(): Set<Pattern> = this.batches.flatMap { it.patterns }.toSet()

    private data class Batch(val id: BatchId, val patterns: List<Pattern>): Serializable
    private data class BatchId(val template: LevelTemplate, val number: Int): Serializable {
        /**
         * This string is what preferences store and what buildTemplates matches when resuming.
         */
        override fun toString(): String = "${template}/${number}"
    }
}
