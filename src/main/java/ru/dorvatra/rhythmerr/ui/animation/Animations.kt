/*
 * Builds and restarts scale animations that shrink a view back to its normal size. It also wraps a
 * callback as a listener that runs when an animation ends.
 */
package ru.dorvatra.rhythmerr.ui.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

object Animations {
    val notePulseAnimation = ScaleAnimation(1.3f, 1f, 1.3f, 1f).also{ it.duration = 70 }

    fun pulseOnce(view: View, scaleFactor: Float, durationMs: Long): Animation {
        // The pivot is the view's current centre, so it is wrong if called before the view has
        // been laid out.
        val result = ScaleAnimation(scaleFactor, 1f, scaleFactor, 1f, (view.width/2).toFloat(), (view.height/2).toFloat())
        result.duration = durationMs
        return result
    }

    fun runAnimation(view: View, animation: Animation) {
        // Clearing and resetting lets one Animation object, such as the shared note pulse, be
        // started again from its beginning.
        view.clearAnimation()
        animation.reset()
        view.startAnimation(animation)
    }

    @JvmName("runViewAnimation")
    fun View.runAnimation(animation: Animation) = runAnimation(this, animation)


    fun doWhenFinished(task: ()->Unit) = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            task()
        }

        override fun onAnimationRepeat(animation: Animation?) {}

    }

}
