/*
 * Draws one beat of a rhythm as a music-font glyph scaled to the view's height, then adds beams,
 * augmentation dots and triplet brackets with Canvas calls. The owner sets the beat, the group and
 * beam counts, the timing values and the neighbouring beats through setJoinNext and
 * setJoinPrevious. Every such setter goes through update, which rebuilds the cached glyph string
 * and asks for a redraw and relayout. onDraw first draws the glyph and measures its outline into
 * noteBoxF, and the beam, dot and bracket steps all take their positions from that box, so they
 * must run after the measurement.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.rhythm.Beat
import ru.dorvatra.rhythmerr.rhythm.DurationFeature
import ru.dorvatra.rhythmerr.rhythm.Note
import ru.dorvatra.rhythmerr.rhythm.StandardDuration
import ru.dorvatra.rhythmerr.ui.animation.Animations
import kotlin.math.floor
import kotlin.math.max

class NoteView : View, KoinComponent {
    private val notePaint = Paint()
    private val stemPaint = Paint()
    private val groupTitlePaint = Paint()

    private val noteBoxF = RectF()
    private val notePath = Path()
    /**
     * Cached glyph for the current beat; onDraw reads it with !!, so a beat must be set before the
     * view is drawn.
     */
    private var symbol: String? = null
    var beat: Beat? = null
        set(value) {
            field = value
            update()
        }
    /**
     * Stored for callers; whether beams are drawn is decided by joinableByBeamWith on the recorded
     * neighbour, not by this flag.
     */
    var isGroupWithNext = false
        private set
    var isGroupWithPrevious = false
        private set
    private var nextBeat: Beat? = null
    private var prevBeat: Beat? = null
    var beatTimeInMeasure = 0F
        set(value) {
            field = value
            update()
        }
    /**
     * Offset of this beat from the start of its tuplet group, in the same units as partOfWhole;
     * drawGroup uses it to shift the bracket left so adjacent views line up.
     */
    var beatTimeInGroup = 0F
        set(value) {
            field = value
            update()
        }
    /**
     * Compared with groupedNotesCount in drawGroup: when the two differ, bracket lines are drawn
     * around the tuplet number.
     */
    var beamedNotesCount = 0
        set(value) {
            field = value
            update()
        }
    var groupedNotesCount = 0
        set(value) {
            field = value
            update()
        }

    /**
     * Resolved from Koin on first use; init reads font.typeface during construction, so Koin must
     * already hold Application.Resources when the view is built.
     */
    val font: SonoraFont by lazy { get<Application.Resources>().sonoraFont }

    /**
     * A beam to the next beat needs a neighbour recorded by setJoinNext that passes
     * joinableByBeamWith against this beat; beat must be non-null once a neighbour exists.
     */
    fun isBeamedWithNext(): Boolean {
        return when {
            nextBeat != null -> nextBeat!!.joinableByBeamWith(beat!!)
            else -> false
        }
    }

    fun isBeamedWithPrevious(): Boolean {
        return when {
            prevBeat != null -> prevBeat!!.joinableByBeamWith(beat!!)
            else -> false
        }
    }

    val isBeamed: Boolean
        get() = isBeamedWithPrevious() || isBeamedWithNext()

    /**
     * A Note beamed on either side uses the stem-up quarter glyph because onDraw draws its beams
     * separately; other notes use the glyph for their own duration, and any non-Note beat uses a
     * rest glyph.
     */
    private fun beatSymbol(beat: Beat?): String {
        val symbolChar = when (beat) {
            is Note -> {
                font.getNoteStemUpChar(
                    when {
                        isBeamed -> StandardDuration.QUARTER
                        else -> beat.duration()
                    }
                )
            }
            else -> font.getRestChar(beat!!.duration())
        }
        return symbolChar.toString()
    }

    /**
     * Both invalidate and requestLayout are called, so after any setter the view is re-measured as
     * well as redrawn.
     */
    private fun update() {
        symbol = beatSymbol(beat)
        invalidate()
        requestLayout()
    }

    /**
     * The neighbour is kept even when joinNext is false, so beaming toward it can still happen.
     */
    fun setJoinNext(joinNext: Boolean, nextBeat: Beat) {
        isGroupWithNext = joinNext
        this.nextBeat = nextBeat
        update()
    }

    fun setJoinPrevious(joinPrevious: Boolean, prevBeat: Beat) {
        isGroupWithPrevious = joinPrevious
        this.prevBeat = prevBeat
        update()
    }

    private fun init() {
        notePaint.color = Color.BLACK
        notePaint.typeface = font.typeface
        notePaint.textAlign = Paint.Align.LEFT
        notePaint.strokeWidth = 1f
        notePaint.style = Paint.Style.FILL

        groupTitlePaint.color = Color.BLACK
        groupTitlePaint.typeface = Typeface.SERIF
        groupTitlePaint.style = Paint.Style.FILL
        groupTitlePaint.textAlign = Paint.Align.CENTER
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    override fun onDraw(canvas: Canvas) {
        // Glyph size follows the view height, so the glyph and everything measured from it scale
        // with the view.
        notePaint.textSize = height * 0.85f
        val xOff = xOffset()
        val yOff = yOffset()
        canvas.drawText(symbol!!, xOff.toFloat(), yOff.toFloat(), notePaint)
        notePath.reset()
        // The glyph's outline is turned into a path only to get its exact bounds in noteBoxF,
        // which the beam, dot and bracket code below depends on.
        notePaint.getTextPath(
            symbol!!,
            0,
            symbol!!.length,
            xOff.toFloat(),
            yOff.toFloat(),
            notePath
        )
        notePath.computeBounds(noteBoxF, true)

        if (isBeamed) {
            // Beam thickness is a twelfth of the glyph height.
            stemPaint.strokeWidth = noteBoxF.height() / 12
            val beatDuration = beat!!.duration()
            if (isBeamedWithNext()) {
                // When the previous beat has the same length, the beam toward the next beat uses
                // the longer of this beat and the next; for example, partOfWhole 0.0625 here and
                // 0.125 next gives 0.125, so one beam line rather than two crosses into the next
                // view.
                val duration = if (isBeamedWithPrevious() && prevBeat!!.duration().isEqualPartOfWholeWith(beatDuration)) {
                    max(beatDuration.partOfWhole(), nextBeat!!.partOfWhole())
                } else {
                    beat!!.partOfWhole()
                }
                // Beams toward the next beat run from the glyph's right edge to the view's right
                // edge, and beams toward the previous beat run from the left edge to the glyph, so
                // neighbouring views join into one beam.
                drawStem(duration, floor(noteBoxF.right), width.toFloat(), canvas)
            }
            if (isBeamedWithPrevious()) {
                val duration = if (isBeamedWithNext() && nextBeat!!.duration().isEqualPartOfWholeWith(beatDuration)) {
                    max(beatDuration.partOfWhole(), prevBeat!!.partOfWhole())
                } else {
                    beat!!.partOfWhole()
                }
                drawStem(duration, 0F, floor(noteBoxF.right), canvas)
            }
        }
        (beat!!.duration() as? StandardDuration)?.features?.forEach { feature ->
            renderFeature(feature, canvas)
        }
    }

    private fun renderFeature(durationFeature: DurationFeature, canvas: Canvas) {
        when(durationFeature) {
            DurationFeature.QUARTER_GROUP -> drawGroup(canvas, StandardDuration.QUARTER)
            DurationFeature.HALF_GROUP -> drawGroup(canvas, StandardDuration.HALF)
            DurationFeature.DOTTED -> drawDot(canvas)
        }
    }

    private fun drawDot(canvas: Canvas) {
        // The dot sits two radii right of the glyph for beamed notes, rests and notes of a quarter
        // or longer; other unbeamed notes get it just inside the glyph's right edge.
        val dotRadius = height / 32F
        val cx = when {
            isBeamed -> noteBoxF.right + dotRadius * 2
            !beat!!.playable() -> noteBoxF.right + dotRadius * 2
            beat!!.duration().isLongerOrEqualThan(StandardDuration.QUARTER) -> noteBoxF.right + dotRadius * 2
            else -> noteBoxF.right - dotRadius/2
        }
        canvas.drawCircle(
            cx,
            when {
                // On notes the dot is lifted 7/4 of a radius above the baseline; on rests it sits
                // on the baseline, which for rests is at mid-height.
                beat!!.playable() -> yOffset() - 7/4f*dotRadius
                else -> yOffset().toFloat()
            },
            dotRadius, notePaint
        )
    }

    private fun drawGroup(canvas: Canvas, groupDuration: StandardDuration) {
        // Ratio of the beat length to the group length; partWidth is then the width a whole group
        // would take at this view's scale.
        val partsInTripleCount = (beat!!.partOfWhole()/groupDuration.partOfWhole())
        val partWidth = (width / partsInTripleCount)

        // x1 moves left by the part of the group already elapsed. With a beat a third as long as
        // the group, partWidth is three view widths, and a beatTimeInGroup one third into the
        // group gives x1 = -width + 1, so each view draws its own slice of one shared bracket.
        val x1: Float = -(beatTimeInGroup / groupDuration.partOfWhole()) * partWidth + 1
        val x2: Float = x1 + partWidth - 2
        val lineHeight = height/8
        val y = lineHeight.toFloat()
        groupTitlePaint.textSize = y
        canvas.drawText(3.toString(), ((x1 + x2) / 2f), y, groupTitlePaint)
        // Only the number is drawn when the grouped and beamed counts match and the group is a
        // quarter or shorter; otherwise a bracket is added around it.
        if (groupedNotesCount != beamedNotesCount ||  groupDuration.isLongerThan(StandardDuration.QUARTER)) {
            // Two horizontal lines at half the line height leave a gap of lineHeight around the
            // number's centre, and two vertical ticks drop from their outer ends down to
            // lineHeight.
            canvas.drawLine(x1, (lineHeight/2).toFloat(), ((x1 + x2) / 2f) - (lineHeight/2), (lineHeight/2).toFloat(), groupTitlePaint)
            canvas.drawLine(((x1 + x2) / 2f) + (lineHeight/2), (lineHeight/2).toFloat(), x2, (lineHeight/2).toFloat(), groupTitlePaint)
            canvas.drawLine(x1, (lineHeight/2).toFloat(), x1, lineHeight.toFloat(), groupTitlePaint)
            canvas.drawLine(x2, (lineHeight/2).toFloat(), x2, lineHeight.toFloat(), groupTitlePaint)
        }
    }

    private fun drawStem(partOfWhole: Float, x1: Float, x2: Float, canvas: Canvas) {
        var duration = partOfWhole
        // The first line starts at the glyph's top, offset by half the stroke so the beam's edge
        // is flush with it.
        var y = floor(noteBoxF.top + stemPaint.strokeWidth/2)
        // one beam line per halving of the duration from an eighth down
        while (duration <= 0.125125f) {
            canvas.drawLine(x1, y, x2, y, stemPaint)
            // Each further beam is drawn an eighth of the glyph height lower.
            y += (noteBoxF.height()) / 8
            duration *= 2f
        }
    }

    private fun yOffset(): Int {
        return when {
            // The baseline is at three quarters of the height for notes and at half height for
            // rests.
            beat!!.playable() -> height * 6 / 8
            else -> height / 2
        }
    }

    private fun xOffset(): Int {
        // Every beat is drawn from x = 0.
        return when {
            else -> 0
        }
    }

    fun flash() {
        // The shared animation is reset and the view's current one cleared, so repeated flashes
        // restart from the beginning.
        Animations.notePulseAnimation.reset()
        clearAnimation()
        startAnimation(Animations.notePulseAnimation)
    }

    /**
     * Clears neighbour and grouping state for reuse but leaves beat as it is; each count and time
     * assignment runs update again, which recomputes symbol from that beat.
     */
    fun reset() {
        symbol = null
        isGroupWithNext = false
        isGroupWithPrevious = false
        nextBeat = null
        prevBeat = null
        beamedNotesCount = 0
        groupedNotesCount = 0
        beatTimeInGroup = 0F
        beatTimeInMeasure = 0F
    }
}
