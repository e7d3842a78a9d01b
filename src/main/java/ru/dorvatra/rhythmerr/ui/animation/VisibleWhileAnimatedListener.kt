/*
 * Shows the view when its animation starts and hides it when the animation ends, using INVISIBLE
 * so the layout does not shift.
 */
package ru.dorvatra.rhythmerr.ui.animation

import android.view.View
import android.view.animation.Animation

class VisibleWhileAnimatedListener(private val view: View): Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
        view.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}

}
