/*
 * Draws a time signature as two stacked digit strings, beats above note value, in a font fetched
 * through Koin. Setting timeSignature turns both numbers into font glyphs once, and onDraw only
 * paints the stored arrays.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class TimeSignatureView : View, KoinComponent {
    /**
     * Resolved lazily, so the Koin lookup happens on first use; init skips it in edit mode.
     */
    private val font: SonoraFont by lazy {
        get<Application.Resources>()
            .sonoraFont
    }
    private val paint = Paint()
    private var beats = EMPTY_CHAR_ARRAY
    private var noteValue = EMPTY_CHAR_ARRAY
    /**
     * Acts only on a real change; null resets both arrays to empty so nothing is drawn, then
     * redraw and relayout are requested.
     */
    var timeSignature: TimeSignature? = null
        set(value) {
            if (value != field) {
                field = value
                value?.let {
                    beats = font.getTimeSignatureDigits(it.beats())
                    noteValue = font.getTimeSignatureDigits(it.noteValue())
                } ?: run {
                    beats = EMPTY_CHAR_ARRAY
                    noteValue = EMPTY_CHAR_ARRAY
                }
                invalidate()
                requestLayout()
            }
        }

    companion object {
        /**
         * Shared empty array, so drawText paints nothing without allocating.
         */
        private val EMPTY_CHAR_ARRAY = CharArray(0)
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        paint.color = Color.BLACK
        if (!isInEditMode) {
            paint.typeface = font.typeface
        }
        beats = EMPTY_CHAR_ARRAY
        noteValue = EMPTY_CHAR_ARRAY
    }

    override fun onDraw(canvas: Canvas) {
        // The text size equals the full height, with baselines at a quarter and three quarters of
        // it. A height of 100 gives baselines 25 and 75; with integer division, 101 gives 25 and
        // 75 too.
        val h = height
        val offset = h / 4

        with(paint) {
            textSize = h.toFloat()
            canvas.drawText(beats, 0, beats.size, 0f, offset.toFloat(), this)
            canvas.drawText(noteValue, 0, noteValue.size, 0f, (offset + h / 2).toFloat(), this)
        }
    }
}
