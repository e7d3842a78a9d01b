/*
 * Draws a review of the user's answers as a row of circles, one per item. Each circle's horizontal
 * place is the item's time as a share of the measure count, across the padded width. Setting
 * review redraws and relayouts the view. onDraw reads review once, sizes every circle the same,
 * then recolors one shared paint before each circle is drawn.
 */
package ru.dorvatra.rhythmerr.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import ru.dorvatra.rhythmerr.game.UserAnswerReview
import kotlin.math.min

class UserAnswerReviewViewer: View {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    var review: UserAnswerReview? = null
    set(value) {
        // The view only invalidates and relayouts when the new review differs by equals, so
        // assigning an equal review costs nothing.
        if (value != field) {
            field = value
            invalidate()
            requestLayout()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Copied to a local so the null check smart-casts; the mutable property itself cannot be
        // smart-cast.
        val localReview = review
        if (localReview != null) {
            val measureCount = localReview.measureCount
            val contentLeft = paddingLeft.toFloat()
            val contentTop = paddingTop.toFloat()
            val contentHeight = height - contentTop - paddingBottom
            val contentWidth = width - contentLeft - paddingRight
            val halfHeight = contentHeight / 2
            val radiusByWidth = contentWidth / 64
            // Radius is the smaller of half the content height and a 64th of the content width,
            // e.g. width 640 and height 30 give min(15, 10) = 10.
            val radius = min(halfHeight, radiusByWidth)

            for (item in localReview.items) {
                val (time, status) = item
                // For example, time 2 of 4 measures on a 640 wide area gives 320; adding radius
                // below keeps a circle at time 0 inside the left padding.
                val xOffset = (time * contentWidth / measureCount)
                updatePaintForStatus(status)
                canvas.drawCircle(contentLeft + xOffset + radius, contentTop + halfHeight, radius, paint)
            }
        }
    }

    /**
     * Mutates the single shared paint, so it must run right before each drawCircle that relies on
     * it.
     */
    private fun updatePaintForStatus(status: UserAnswerReview.Status) {
        when (status) {
            UserAnswerReview.Status.OK -> {
                paint.color = Color.GREEN
                paint.style = Paint.Style.FILL
            }
            UserAnswerReview.Status.WRONG -> {
                paint.color = Color.RED
                paint.style = Paint.Style.FILL
            }
            UserAnswerReview.Status.MISSED -> {
                paint.color = Color.RED
                paint.style = Paint.Style.STROKE
            }
        }
    }

    private val paint = createPaint()
    private fun createPaint(): Paint {
        val paint = Paint()
        paint.color = 0xFF0000
        return paint
    }
}
