/*
 * Lays out one NoteView child per element of a Pattern's sequence, each as wide as its share of
 * the measure's duration. Setting the pattern puts the old children back into a pool and fills the
 * view from pooled or new NoteViews. It joins consecutive notes that fit in a quarter or half
 * group, then counts the length of each group and beam run. When the height isn't exact, it is
 * derived from the width, and flashNote addresses only playable beats.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import ru.dorvatra.rhythmerr.rhythm.Duration
import ru.dorvatra.rhythmerr.rhythm.DurationFeature
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import java.util.LinkedList
import kotlin.math.min

class MeasureView : ViewGroup {

    /**
     * Detached NoteViews kept for reuse by the pattern setter; each is reset before it is reused.
     */
    private val notesPool: LinkedList<NoteView> = LinkedList()
    private val noteViews: MutableList<NoteView> = mutableListOf()
    /**
     * Only the views of playable beats, so flashNote's index skips non-playable elements.
     */
    private val beatNoteViews: MutableList<NoteView> = mutableListOf()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val measurePartOfWhole: Float
        get() = run {
            val pattern = pattern
            if (pattern != null) {
                pattern.duration.partOfWhole()
            } else 1F
        }

    var pattern: Pattern? = null
        set(value) {
            // Assigning an equal pattern skips both the rebuild and the layout request.
            if (value == field) return
            field = value

            clearPattern()
            if (value != null) {
                var previousNoteView: NoteView? = null
                var timeInMeasure = 0F
                // This start value is never compared for the first note, because previousNoteView
                // is still null then.
                var prev: StandardDuration = StandardDuration.QUARTER
                for (b in value.sequence()) {
                    val noteView = notesPool.poll()?.apply { reset() } ?: NoteView(context)
                    noteView.apply {
                        beat = b
                        beatTimeInMeasure = timeInMeasure
                    }
                    val beatDuration = b.duration()
                    val duration = beatDuration.partOfWhole()
                    // The group size is a half for durations with HALF_GROUP, and a quarter
                    // otherwise, including for non-standard durations.
                    val current = when (beatDuration) {
                        is StandardDuration -> {
                            if (beatDuration.features.contains(DurationFeature.HALF_GROUP))
                                StandardDuration.HALF
                            else StandardDuration.QUARTER
                        }
                        else -> StandardDuration.QUARTER
                    }
                    // Join with the previous note while the group still has room
                    if (previousNoteView != null && current == prev) {
                        previousNoteView.run {
                            // The new note's offset in the group is the previous note's offset
                            // plus its length. With eighths of 0.125 in a quarter group of 0.25: 0
                            // + 0.125 joins, but the next gives 0.25, which is not below the
                            // limit, so a new group starts.
                            var timeInGroup = beatTimeInGroup + (beat?.partOfWhole() ?: 0F)
                            // comparisonDelta absorbs float error, so a group that is exactly full
                            // doesn't take one more note.
                            if (timeInGroup < current.partOfWhole() - Duration.comparisonDelta) {
                                setJoinNext(true, b)
                                // Inside run, `beat` is the previous note's beat, so each note is
                                // given its neighbour's beat.
                                noteView.setJoinPrevious(true, beat!!)
                                noteView.beatTimeInGroup = timeInGroup
                            }
                        }
                    }
                    prev = current
                    previousNoteView = noteView
                    noteViews += noteView
                    if (b.playable()) {
                        beatNoteViews += noteView
                    }
                    addView(noteView)
                    // The running total gives each later note its start offset within the measure.
                    timeInMeasure += duration
                }
                // This runs after all views exist, since run counting reads each note's flags
                // about both neighbours.
                countGroupedNotes()
            }
            requestLayout()
        }

    private fun clearPattern() {
        removeAllViews()
        // Removed views go into the pool, so the next pattern reuses them instead of creating new
        // ones.
        notesPool += noteViews
        noteViews.clear()
        beatNoteViews.clear()
    }

    /**
     * A run starts at a note joined only to the next and ends at a note joined only to the
     * previous; every note in it gets the run's length. Notes outside any run keep their count.
     */
    private fun countGroupedNotes() {
        var groupStart = 0
        var beamStart = 0
        noteViews.forEachIndexed { i, nv ->
            if (nv.isGroupWithNext && ! nv.isGroupWithPrevious) {
                groupStart = i
            } else if (nv.isGroupWithPrevious && ! nv.isGroupWithNext) {
                val groupedNotesCount = i - groupStart + 1

                for (idx in groupStart ..i) {
                    noteViews[idx].groupedNotesCount = groupedNotesCount
                }
            }

            if (nv.isBeamedWithNext() && !nv.isBeamedWithPrevious()) {
                beamStart = i
            } else if (nv.isBeamedWithPrevious() && !nv.isBeamedWithNext()) {
                val beamedNotesCount = i - beamStart + 1

                for (idx in beamStart ..i) {
                    noteViews[idx].beamedNotesCount = beamedNotesCount
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (noteViews.isNotEmpty()) {
            val height = b - t
            var left = 0
            var right = 0
            val partOfWhole = measurePartOfWhole
            val width = r - l
            noteViews.forEach { noteView ->
                right += (width * noteView.beat!!.partOfWhole() / partOfWhole).toInt()
                noteView.layout(left, 0, right, height)
                left = right
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The view allows 16 units per whole note. With a measure of 1.0 and a width of 320,
            // the unit is 20 px and the height is 41 (2.0625 × 20 = 41.25), capped by the given
            // height size.
            val unitCount = 16 * measurePartOfWhole
            val unitWidth = (MeasureSpec.getSize(widthMeasureSpec) / unitCount).toInt()
            val predefinedHeight = (2.0625f * unitWidth).toInt()

            heightSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(
                    min(
                        predefinedHeight,
                        MeasureSpec.getSize(heightSpec)
                    )
                ),
                MeasureSpec.EXACTLY
            )
        }

        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    fun flashNote(noteIndex: Int) {
        // Indices count playable beats only; an index out of range does nothing.
        if (noteIndex in beatNoteViews.indices) {
            beatNoteViews[noteIndex].flash()
        }
    }
}
