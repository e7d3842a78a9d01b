// Stands in for Anko's ViewPager listener DSL (org.jetbrains.anko.support.v4.onPageChangeListener),
// which no registry serves.
package org.jetbrains.anko.support.v4

import androidx.viewpager.widget.ViewPager

class PageChangeHandlers : ViewPager.OnPageChangeListener {
    private var selected: ((Int) -> Unit)? = null

    fun onPageSelected(handler: (Int) -> Unit) {
        selected = handler
    }

    override fun onPageSelected(position: Int) {
        selected?.invoke(position)
    }

    /**
     * Scroll events are dropped here; Anko's handler set also lets callers handle onPageScrolled
     * and onPageScrollStateChanged.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit
}

fun ViewPager.onPageChangeListener(init: PageChangeHandlers.() -> Unit) {
    addOnPageChangeListener(PageChangeHandlers().apply(init))
}
