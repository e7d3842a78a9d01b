/*
 * Moves a ViewPager forward one page at a time, returning false instead of moving once the last
 * adapter page is current.
 */
package ru.dorvatra.rhythmerr.ui.survey

import androidx.viewpager.widget.ViewPager

class PagerController(private val pager: ViewPager) {

    fun isLastPage(): Boolean {
        return pager.currentItem >= pager.adapter!!.count - 1
    }

    fun nextPage(): Boolean {
        if (!isLastPage()) {
            pager.currentItem++
            return true
        }

        return false
    }

}
