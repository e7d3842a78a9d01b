/*
 * Shows the roadmap's skills as a tappable list and turns taps into lessons or skill tests through
 * the injected game. A tap on the pre-test row starts a skill test. A tap on the current skill
 * starts its lesson. A tap on any other skill up to the highest achieved one makes it current and
 * then starts its lesson. A long press lets the user pick any skill after confirming, and both
 * skill-changing paths share setCurrentSkill, which updates the roadmap before it rebuilds the
 * list.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import org.koin.android.ext.android.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Roadmap.Companion.index
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.ui.BaseFragment

class FiguresListFragment : BaseFragment() {

    private val roadmap: Roadmap by inject()
    private val game: RhythmGame by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_levels, container, false)
        val itemsList = rootView.findViewById<View>(R.id.items_list) as ListView
        val levelsAdapter = createAndSetAdapter(itemsList)
        // Scrolls the list so the current skill's row is in view when the screen opens.
        itemsList.setSelection(levelsAdapter.getItemIndex(roadmap.currentSkill))

        itemsList.setOnItemClickListener { _, _, position, _ ->
            val item = itemsList.adapter.getItem(position)
            val currentSkill = roadmap.currentSkill
            val maxAchievedSkill = roadmap.maxAchievedSkill

            // The pre-test row is checked first, so it is never subject to the achievement limit
            // below.
            if (item is FiguresViewAdapter.Companion.skillPreTest) {
                // skill pre test available immediately
                game.launchWithController { startSkillTest() }
                return@setOnItemClickListener
            }
            // Tapping the skill that is already current starts its lesson without changing the
            // roadmap.
            if (currentSkill == item) {
                // trigger starting lesson
                game.launchWithController { startLesson(true) }
                return@setOnItemClickListener
            }
            // Items that are neither the pre-test nor a Skill do nothing when tapped.
            if (item is Skill) {
                // lesson from the maxAchievedSkill available by default (and all before)
                if (item.index() <= maxAchievedSkill.index()) {
                    // For example, with the highest achieved skill at index 3, tapping index 2
                    // switches to it and starts it, while tapping index 5 shows the toast instead.
                    game.launchWithController {
                        setCurrentSkill(item, itemsList, position)
                        startLesson(true)
                    }
                } else {
                    // An unavailable exercise has been selected
                    // Information toast shows up
                    Toast.makeText(requireActivity(), R.string.level_is_not_achieved,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Unlike a tap, a long press has no achievement check. Returning true consumes the event
        // only for skill rows.
        itemsList.setOnItemLongClickListener { _, _, position, _ ->
            when (val item = itemsList.adapter.getItem(position)) {
                is Skill -> {
                    askForChangeCurrentSkill(position, item, itemsList)
                    true
                }
                else -> {
                    false
                }
            }
        }

        return rootView
    }

    /**
     * Each call builds a new adapter, which refreshes the rows after the current skill changes.
     */
    internal fun createAndSetAdapter(levelsList: ListView): FiguresViewAdapter {
        val levelsAdapter = FiguresViewAdapter()
        levelsList.adapter = levelsAdapter
        return levelsAdapter
    }

    private fun askForChangeCurrentSkill(position: Int, selectedSkill: Skill, levelsList: ListView) {
        AlertDialog.Builder(context)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.ask_set_current_level)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                game.launchWithController {
                    setCurrentSkill(selectedSkill, levelsList, position)
                    startLesson(true)
                }
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    internal suspend fun setCurrentSkill(skill: Skill,
                                         levelsList: ListView,
                                         position: Int) {
        game.withController {
            // The previous skill is read before it is overwritten so the event can record both
            // skills.
            val currentSkill = roadmap.currentSkill
            roadmap.currentSkill = skill

            eventTracker.trackEvent(
                Category.ACTIVATION, "Forced another current skill",
                EventProperties.properties(
                    "Skill" to skill.shortId(),
                    "Updated from skill" to currentSkill.shortId()
                )
            )
        }
        // The list is rebuilt on the UI context because views may only be changed there. Setting a
        // new adapter loses the scroll position, so the tapped row is selected again.
        scopes.withUiContext {
            createAndSetAdapter(levelsList)
            levelsList.setSelection(position)
        }
    }
}
