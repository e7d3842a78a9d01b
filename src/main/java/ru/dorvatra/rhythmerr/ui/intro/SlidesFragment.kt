/*
 * Shows an intro as swipeable image slides and reports per-slide tracking events. Each slides
 * emission from the subscription manager rebuilds the adapter's pages and its index-to-event map,
 * then rebinds the pager and its page-change listener. Opening a page passes its events to
 * timeEvent, and closing it (on swipe or onPause) passes them to trackEvent. currentPage is shared
 * between these steps so that every close matches the page opened before it. On the last page the
 * button hides the fragment and launches the game's mainAction.
 */
package ru.dorvatra.rhythmerr.ui.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.databinding.FragmentSlidesBinding
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.ui.BaseFragment
import ru.dorvatra.rhythmerr.ui.ImageFragment

class SlidesFragment : BaseFragment() {

    private val game: RhythmGame by inject()
    private var _binding: FragmentSlidesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Index of the page whose events were last opened, so the close step reports the same page.
     */
    private var currentPage = 0

    private class ImagePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        val pages = mutableListOf<Fragment>()
        /**
         * Keyed by page index; only slides with a non-blank event name get an entry.
         */
        val slideEvents = mutableMapOf<Int, String>()

        override fun getCount(): Int = pages.size

        override fun getItem(position: Int): Fragment = pages[position]

        fun clear() {
            pages.clear()
            slideEvents.clear()
            // Notifies the pager so it re-reads getCount after the lists change.
            notifyDataSetChanged()
        }

        // The event name is not stored here; slide events are registered separately in slideEvents
        fun add(fragment: Fragment, eventName: String? = null) {
            pages.add(fragment)
            notifyDataSetChanged()
        }
    }

    /**
     * Lazy, so childFragmentManager is read on first use rather than at construction.
     */
    private val pagesAdapter by lazy { ImagePagerAdapter(childFragmentManager) }
    private var trackingId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSlidesBinding.inflate(inflater, container, false)
        with(binding) {
            continueButton.setOnClickListener {
                continueButtonPressed()
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun onPageOpened(pageIndex: Int) {
        eventsForPage(pageIndex).forEach { eventTracker.timeEvent(it) }
        binding.continueButton.setText(buttonTextResId(pageIndex))
    }

    private fun onPageClosed(pageIndex: Int) {
        eventsForPage(pageIndex).forEach { eventTracker.trackEvent(Category.ACTIVATION, it) }
    }

    /**
     * Example: trackingId "intro" and slideEvents[2] = "x" give {"intro: Viewed slide #2", "x"}. A
     * blank trackingId with no slide event gets past the early return but still yields an empty
     * set.
     */
    private fun eventsForPage(pageIndex: Int): Set<String> {

        val eventFromSlide = pagesAdapter.slideEvents[pageIndex]

        if(trackingId == null && eventFromSlide == null) return emptySet()

        return mutableSetOf<String>().apply {
            trackingId?.takeIf { it.isNotBlank() }?.let {
                add("$it: Viewed slide #$pageIndex")
            }

            eventFromSlide?.let { add(it) }
        }
    }

    private fun initPageListener(pager: ViewPager) {
        // Read before the adapter is set, so a rebuilt pager keeps its current index.
        currentPage = pager.currentItem
        pager.adapter = pagesAdapter
        // On every page change, the previous page's events are reported before the new page's
        // timers start, keeping open/close calls paired; the listener of an earlier slides set
        // goes first, so one listener pairs them.
        pager.clearOnPageChangeListeners()
        pager.onPageChangeListener {
            onPageSelected {
                onPageClosed(currentPage)
                currentPage = it
                onPageOpened(currentPage)
            }
        }
        // The listener fires only on later changes, so the starting page is opened here.
        onPageOpened(currentPage)
    }

    override fun onPause() {
        // Reports the visible page's events when the fragment leaves the foreground.
        onPageClosed(currentPage)
        super.onPause()
    }

    override fun initSubscriptions() {
        super.initSubscriptions()

        subscribe(
            subscriptionManager.slides.trackId
        ) { id ->
            trackingId = id
        }

        // Pages are added in slide order, so the index used for slideEvents matches the pager
        // position.
        subscribe(subscriptionManager.slides.slides) { slides ->
            pagesAdapter.clear()
            slides.pages.forEachIndexed { index, page ->
                pagesAdapter.add(ImageFragment().apply { setArguments(page.imageId, page.textId) }, page.eventName)
                page.eventName?.takeIf { event -> event.isNotBlank() }?.let { event ->
                    pagesAdapter.slideEvents[index] =  event
                }
            }

            if(slides.showExerciseParametersAsLastPage)
                // This extra page has no event, so only trackingId-based events apply to it.
                pagesAdapter.add(ExerciseParamsFragment())

            // Called on every new slides emission, which replaces the pager's page-change listener.
            initPageListener(binding.pager)
        }
    }

    private fun continueButtonPressed() {
        // Returns without action if the view is already gone.
        val pager = view?.findViewById<ViewPager>(R.id.pager) ?: return

        if (isLastPage(pager.currentItem)) {
            hide()
            game.launchWithController {
                mainAction()
            }
        } else {
            // Smooth scroll, which fires onPageSelected and so the close/open pair.
            pager.setCurrentItem(pager.currentItem + 1, true)
        }
    }

    /**
     * With 3 pages, only index 2 is last. With no pages, count - 1 is -1, so page 0 also counts as
     * last.
     */
    private fun isLastPage(page: Int) = page >= pagesAdapter.count - 1

    private fun buttonTextResId(page: Int) =
        if (isLastPage(page))
            R.string.action_start
        else
            R.string.action_next
}
