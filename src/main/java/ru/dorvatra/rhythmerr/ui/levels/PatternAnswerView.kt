/*
 * Shows one rhythm pattern together with its tempo, the user's answer review and two mode icons,
 * with a frame marking the active icon. Everything comes from one inflated binding, and callers
 * push state through the setters, most of which skip work when the value has not changed.
 * setCursor chooses between an animated slide and a direct move of the frame; both paths end in
 * changeRowWithoutAnimation, which places the frame and dims the inactive icon. The view starts
 * invisible and becomes visible once a non-null pattern is set.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import org.koin.core.component.KoinComponent
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.databinding.PatternAnswerViewBinding
import ru.dorvatra.rhythmerr.game.UserAnswerReview
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.ui.animation.Animations

class PatternAnswerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
): RelativeLayout(context, attrs), KoinComponent {

    private var binding = PatternAnswerViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Maps a cursor id to its icon; any other id gives null, and id 0 hides the frame.
     */
    private var icons = mapOf(R.id.listenIcon to binding.listenIcon, R.id.answerIcon to binding.answerIcon)

    private var pattern: Pattern? = null
    private var currentNoteIndex: Int = 0

    fun setPattern(newPattern: Pattern?) {
        if (newPattern != pattern) {
            pattern = newPattern
            binding.patternMeasure.pattern = newPattern
            // A null pattern hides the view and lets the screen sleep, while a non-null pattern
            // shows the view and keeps the screen on.
            visibility = if (newPattern == null) INVISIBLE else VISIBLE
            requestLayout()
            keepScreenOn = newPattern != null
            invalidate()
        }
    }

    fun setAnswerReview(review: UserAnswerReview?) {
        binding.answerReview.review = review
    }

    fun setTempoBpm(bpm: Int) {
        // Only a changed value is written and pulsed, so repeated calls with the same tempo don't
        // restart the animation.
        bpm.toString().let { newValue ->
            binding.tempoValueView.takeIf { it.text != newValue }?.let { view ->
                view.text = newValue
                view.startAnimation(Animations.pulseOnce(view, 1.5F, 200L))
            }
        }
    }

    fun setCurrentNoteIndex(currentNoteIndex: Int) {
        // Since the stored index starts at 0, a first call with 0 does not flash; negative indices
        // are stored without flashing.
        if (currentNoteIndex != this.currentNoteIndex) {
            this.currentNoteIndex = currentNoteIndex
            if (currentNoteIndex >= 0) {
                binding.patternMeasure.flashNote(currentNoteIndex)
            }
        }
    }

    fun setCursor(cursorId: Int, transitionDurationMs: Int) {
        if (activeRow != icons[cursorId]) {
            // The frame slides only when a row was already active, the new id is not 0 and the
            // duration is positive; otherwise it jumps.
            val animate = activeRow != null && cursorId != 0 && transitionDurationMs > 0
            activeRow = icons[cursorId]
            if (animate) {
                activeRow = icons[cursorId]
                animateRowChange(cursorId, transitionDurationMs)
            } else {
                changeRowWithoutAnimation(cursorId)
            }
        }
    }

    private var activeRow: ImageView? = null

    private fun changeRowWithoutAnimation(cursorId: Int) {
        binding.activeRowFrame.clearAnimation()
        when {
            cursorId == 0 -> binding.activeRowFrame.visibility = INVISIBLE
            activeRow != null -> {
                binding.activeRowFrame.visibility = VISIBLE
                binding.activeRowFrame.y = activeRow!!.y
            }
        }
        updateIconsAlpha()
    }

    private fun updateIconsAlpha() {
        icons.values.forEach {
            it.alpha = if (it == activeRow) MODE_ICON_ENABLED_ALPHA else MODE_ICON_DISABLED_ALPHA
        }
    }

    private fun animateRowChange(cursorId: Int, animationDurationMs: Int) {
        icons[cursorId]?.y?.let { y ->
            val startY = binding.activeRowFrame.y
            // TranslateAnimation moves only the drawn frame, so when the animation finishes the
            // listener sets the frame's real y through changeRowWithoutAnimation.
            val anim = TranslateAnimation(0f, 0f, 0f, y - startY)
            anim.interpolator = AccelerateInterpolator()
            anim.duration = animationDurationMs.toLong()
            anim.setAnimationListener(Animations.doWhenFinished { changeRowWithoutAnimation(cursorId) })
            binding.activeRowFrame.startAnimation(anim)
        } ?: run {
            changeRowWithoutAnimation(cursorId)
        }
    }

    init {
        this.visibility = INVISIBLE
        // Lets children draw outside their own bounds, as the pulsing tempo value and the sliding
        // frame may.
        this.clipChildren = false
    }

    private companion object {
        val MODE_ICON_ENABLED_ALPHA = 1.0f
        val MODE_ICON_DISABLED_ALPHA = 0.2f
    }
}
