/*
 * A layout that shows a count-in: the current beat number, which pulses when it changes, and a
 * time signature passed on to a child view.
 */
package ru.dorvatra.rhythmerr.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import ru.dorvatra.rhythmerr.databinding.CountInViewBinding
import ru.dorvatra.rhythmerr.rhythm.TimeSignature
import ru.dorvatra.rhythmerr.ui.animation.Animations

class CountInView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {
    private var binding: CountInViewBinding

    init {
        binding = CountInViewBinding.inflate(LayoutInflater.from(context), this, true)
    }

    var beatNumber = 0
    set(value) {
        val beatNumberView = binding.beatNumberView
        // Setting the same number again changes neither the text nor the animation; zero or a
        // negative value clears the text, so 3 shows "3" and pulses, then 0 blanks it.
        if (value != field) {
            if (value > 0) {
                beatNumberView.text = value.toString()
                if (value != field) {
                    Animations.runAnimation(beatNumberView, Animations.pulseOnce(beatNumberView, 1.3f, 70L))
                }
            } else {
                beatNumberView.text = ""
            }
        }
        field = value
    }

    var timeSignature = TimeSignature.DEFAULT
        set(value) {
            binding.timeSignatureView.timeSignature = value
            field = value
        }
}
