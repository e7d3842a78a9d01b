/*
 * Shows the current and upcoming rhythm patterns with the answer review, and animates the change
 * whenever they advance. setPatterns sends a call with both patterns null to clearPatterns and any
 * other call to animatePatternsChange. That method moves the old current pattern into the passed
 * slot and plays a scroll when the new current pattern is the one shown as next. The inner
 * Animations object is built once from the child view sizes, so it is rebuilt when the duration
 * changes or the layout changes. setReview moves a finished review into the passed slot and fades
 * it out over a colored background.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import org.jetbrains.anko.withAlpha
import ru.dorvatra.rhythmerr.databinding.SightReadingViewBinding
import ru.dorvatra.rhythmerr.game.UserAnswerReview
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.ui.UserAnswerReviewViewer
import ru.dorvatra.rhythmerr.ui.animation.Animations.runAnimation
import ru.dorvatra.rhythmerr.ui.animation.GoneWhenFinishedAnimationListener

class SightReadingView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    RelativeLayout(context, attributeSet) {
    private val binding = SightReadingViewBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Each animation captures child heights and offsets when it is built. The init block builds it
     * before any layout, when those sizes are still zero, so the offsets only become real once
     * onLayout rebuilds it.
     */
    private inner class Animations(val durationMs: Long) {
        // Slides a view up by the current pattern's height while fading it out. The listener is
        // always bound to passedMeasurePattern, whichever view runs the animation.
        val throwCurrentPatternAway = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    0f,
                    0f,
                    0f,
                    -currentMeasurePattern.height.toFloat()
                )
            )
            addAnimation(AlphaAnimation(1f, 0f))
            duration = durationMs
            fillBefore = true
            fillAfter = false
            setAnimationListener(GoneWhenFinishedAnimationListener(passedMeasurePattern))
        }
        // Starts at the gap between the next and current tops, then slides to zero while
        // brightening from half to full alpha. For example, if next sits 120 px below current, the
        // current view starts 120 px lower, where next was, and ends in place.
        val moveNextPatternToCurrent = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    0f,
                    0f,
                    (nextMeasurePattern.top - currentMeasurePattern.top).toFloat(),
                    0f
                )
            )
            addAnimation(AlphaAnimation(0.5f, 1f))
            duration = durationMs
            fillBefore = true
            fillAfter = false
        }
        // Rises from one pattern height below while fading to half alpha; fillAfter keeps that 0.5
        // alpha, so the next pattern stays dimmed.
        val showAnotherNextPattern = AnimationSet(true).apply {
            addAnimation(
                TranslateAnimation(
                    0f,
                    0f,
                    nextMeasurePattern.height.toFloat(),
                    0f
                )
            )
            addAnimation(AlphaAnimation(0f, 0.5f))
            duration = durationMs
            fillBefore = true
            fillAfter = true
        }
        // Moves the review up by the pattern height minus the review height: a 200 px pattern and
        // a 40 px review give -160 px, held there by fillAfter.
        val moveReviewToTop = TranslateAnimation(
            0f,
            0f,
            0f,
            (-currentMeasurePattern.height + currentAnswerReview.height).toFloat()
        ).apply {
            duration = durationMs
            fillAfter = true
            isFillEnabled = true
        }
        val fadeOutPassedReview = AlphaAnimation(1f, 0f).apply {
            duration = durationMs
            fillBefore = true
            fillAfter = true
            isFillEnabled = true
        }

        // Fades the view out and runs finishTask only after the listener's own end handling,
        // because super is called first.
        fun disappear(view: View, finishTask: () -> Unit) {
            AlphaAnimation(1f, 0f).apply {
                duration = durationMs
                fillBefore = false
                fillAfter = true
                setAnimationListener(object : GoneWhenFinishedAnimationListener(view) {
                    override fun onAnimationEnd(animation: Animation) {
                        super.onAnimationEnd(animation)
                        finishTask()
                    }
                })
            }
                .apply {
                    view.runAnimation(this)
                }
        }
    }

    private val currentMeasurePattern: MeasureView
        get() = binding.currentMeasurePattern

    private val nextMeasurePattern: MeasureView
        get() = binding.nextMeasurePattern

    private val passedMeasurePattern
        get() = binding.passedMeasurePattern

    private val currentAnswerReview: UserAnswerReviewViewer
        get() = binding.currentAnswerReview

    private val passedAnswerReview: UserAnswerReviewViewer
        get() = binding.passedAnswerReview

    /**
     * Starts at 0 so the init call with 100 differs from it and passes the early return.
     */
    private var animationDurationMs: Long = 0
    private lateinit var animations: Animations

    init {
        visibility = View.INVISIBLE
        clipChildren = false
        clipToPadding = false
        initAnimations(100)
    }

    /**
     * Skips the rebuild when the duration is unchanged, unless forced. The default argument reuses
     * the stored duration, so onLayout can rebuild for new sizes only.
     */
    fun initAnimations(durationMs: Long = animationDurationMs, force: Boolean = false) {
        if (!force && animationDurationMs == durationMs) {
            return
        }
        animationDurationMs = durationMs
        animations = Animations(durationMs)
    }

    fun setPatterns(currentPattern: Pattern?, nextPattern: Pattern?) {
        if (currentPattern == null && nextPattern == null) {
            clearPatterns()
            return
        }
        animatePatternsChange(currentPattern, nextPattern)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            // Animations depend on view sizes, so rebuild them with the current duration
            initAnimations(force = true)
        }
    }

    private fun animatePatternsChange(currentPattern: Pattern?, nextPattern: Pattern?) {
        // Stops any animation still running on this layout, such as a pending fade from
        // clearPatterns, before showing it again.
        clearAnimation()

        visibility = View.VISIBLE
        // Pattern changes are found with equals. The old current pattern always moves to the
        // passed slot, but the scroll plays only when the sequence advanced by one.
        if (currentPattern != currentMeasurePattern.pattern) {
            passedMeasurePattern.pattern = currentMeasurePattern.pattern
            currentMeasurePattern.pattern = currentPattern
            if (currentPattern == nextMeasurePattern.pattern) {
                animatePatternScroll()
            }
        }
        if (nextPattern != nextMeasurePattern.pattern) {
            nextMeasurePattern.pattern = nextPattern
            if (nextPattern != null) {
                // The animation's alpha multiplies the view alpha, so a view alpha of 1 lets the
                // dimmed 0.5 show; a view alpha of 0 hides a null next slot.
                nextMeasurePattern.alpha = 1f
                animateUpcomingPattern()
            } else {
                nextMeasurePattern.alpha = 0f
            }
        }
    }

    private fun clearPatterns() {
        // With nothing shown, the view is hidden at once. Otherwise the patterns are cleared only
        // when the fade ends, so they stay visible while it runs.
        if (currentMeasurePattern.pattern == null && nextMeasurePattern.pattern == null) {
            visibility = View.INVISIBLE
            currentMeasurePattern.clearAnimation()
            nextMeasurePattern.clearAnimation()
            currentAnswerReview.clearAnimation()
        } else {
            currentMeasurePattern.runAnimation(animations.throwCurrentPatternAway)
            animations.disappear(this) {
                currentMeasurePattern.pattern = null
                nextMeasurePattern.pattern = null
            }
        }
    }

    private fun animatePatternScroll() {
        currentMeasurePattern.runAnimation(animations.moveNextPatternToCurrent)
        passedMeasurePattern.runAnimation(animations.throwCurrentPatternAway)
        // Moves the review up only when one exists, so an empty viewer is not shifted.
        if (currentAnswerReview.review != null) {
            currentAnswerReview.runAnimation(animations.moveReviewToTop)
        } else {
            currentAnswerReview.clearAnimation()
        }
    }

    private fun animateUpcomingPattern() {
        nextMeasurePattern.runAnimation(animations.showAnotherNextPattern)
    }

    fun setReview(review: UserAnswerReview?) {
        val currentReview = currentAnswerReview.review
        // Only the switch from a review to none archives the old review. The current viewer is
        // then always reset and gets the new value.
        if (review == null && currentReview != null) {
            passedAnswerReview.review = currentReview
            // Green for an accepted non-empty answer, red otherwise
            passedAnswerReview.setBackgroundColor(
                (if (currentReview.isAnswerAccepted && currentReview.items.isNotEmpty()) 0x00FF00 else 0xFF0000)
                    .withAlpha(85)
            )
            passedAnswerReview.runAnimation(animations.fadeOutPassedReview)
        }
        currentAnswerReview.clearAnimation()
        currentAnswerReview.review = review
    }
}
