/*
 * When an animation ends, detaches it from the view and hides the view with INVISIBLE, so the view
 * still takes up layout space.
 */
package ru.dorvatra.rhythmerr.ui.animation

import android.view.View
import android.view.animation.Animation

open class GoneWhenFinishedAnimationListener(private val view: View): Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation) {
        view.clearAnimation()
        view.animation = null
        view.visibility = View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationStart(animation: Animation) {}
}
