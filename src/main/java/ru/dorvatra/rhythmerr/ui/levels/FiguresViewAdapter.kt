/*
 * Builds the rows of a ListView-style list once, from the injected roadmap: a leading pre-test
 * entry, then each group's header followed by that group's skills. The runtime class of each item
 * picks its view type, its layout and whether the row can be clicked. A skill row parses the
 * skill's pattern notation into a rhythm pattern and picks a status icon by comparing the skill's
 * index with the roadmap's current and max-achieved skills. Each time a skill row is bound, its
 * index is added to the subscription manager's roadmap.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.DrawableRes
import org.jetbrains.anko.dimen
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textSizeDimen
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.databinding.FiguresListGroupItemBinding
import ru.dorvatra.rhythmerr.databinding.FiguresListItemBinding
import ru.dorvatra.rhythmerr.game.levels.FiguresSetPresenter
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.levels.Roadmap.Companion.humanIndex
import ru.dorvatra.rhythmerr.game.levels.Roadmap.Companion.index
import ru.dorvatra.rhythmerr.game.levels.Skill
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.rhythm.RhythmFactory
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

class FiguresViewAdapter : BaseAdapter(), KoinComponent {

    private val subscriptionManager: SubscriptionManager by inject()
    private val roadmap: Roadmap by inject()

    /**
     * The list is computed once when the adapter is created, and getCount, getItem and
     * getItemIndex all read this snapshot.
     */
    private val items: List<Any?> = buildList()

    private fun buildList(): List<Any?> {
        // Two groups A with skills s1, s2 and B with s3 give [skillPreTest, A, s1, s2, B, s3], in
        // the iteration order of groupedSkills.
        return listOf(skillPreTest) + roadmap.groupedSkills.entries.flatMap {
            listOf<Any>(it.key) + it.value
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * This must cover every value getItemViewType returns, because the list recycles convertView
     * by type.
     */
    override fun getViewTypeCount(): Int {
        return 3
    }

    /**
     * Group headers return false, so only skills and the pre-test entry can be clicked.
     */
    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)
        return item is Skill || item is skillPreTest
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is Skill -> 0
            is Roadmap.Group -> 1
            is skillPreTest -> 2
            else -> error("Unexpected item type: $item")
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return when (val item = getItem(position)) {
            is Roadmap.Group -> getGroupView(item, convertView, parent)
            is Skill -> getSkillView(item, convertView, parent)
            is skillPreTest -> getPreTestView(parent)
            else -> error("Unexpected item type: $item")
        }
    }

    private fun getPreTestView(parent: ViewGroup): View? {
        return parent.context.run {
            val textView = TextView(this).apply {
                textResource = R.string.run_skill_test
                textColorResource = R.color.text_color
            }
            val padding = dimen(R.dimen.button_padding)
            textView.setPadding(padding, padding, padding, padding)
            textView.height = dimen(R.dimen.figure_list_item_heigth)
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.textSizeDimen = R.dimen.small_button_font_size
            textView
        }
    }

    /**
     * convertView is only ever a view of this same type, so binding it with
     * FiguresListGroupItemBinding matches its layout.
     */
    private fun getGroupView(item: Roadmap.Group, convertView: View?, parent: ViewGroup): View? {
        return (convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.figures_list_group_item, parent, false))
            .also {
                FiguresListGroupItemBinding.bind(it).run {
                    figureName.text = item.name(parent.context)
                }
            }
    }

    /**
     * A null pattern means the skill has no single notation to draw: the figure is cleared and the
     * "many figures" label is shown instead.
     */
    private fun getSkillView(item: Skill, convertView: View?, parent: ViewGroup): View? {
        val presenter = FiguresSetPresenter(item.figures)
        val pattern = presenter.getPatternNotation()

        return (convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.figures_list_item, parent, false))
            .also {
                FiguresListItemBinding.bind(it).run {
                    timeSignature.timeSignature = (
                        item.timeSignature.takeUnless { signature -> signature == TimeSignature.DEFAULT }
                    )
                    rhythmicFigure.pattern = (
                        pattern?.let { notation ->
                            RhythmFactory.parser().parsePattern(notation)
                        }
                    )
                    // INVISIBLE rather than GONE keeps the label's space, so rows keep the same
                    // layout.
                    manyFiguresLabel.visibility = if (pattern == null) View.VISIBLE else View.INVISIBLE
                    figureStatus.setImageResource(getSkillStatusImageId(item))
                    // A humanIndex of 3 shows as "3. ".
                    figureIndex.text = String.format("%d. ", item.humanIndex())
                    figureName.setText(presenter.getNameResId())
                    with (exerciseMode) {
                        setText(item.type.skillNameResId)
                    }

                    // This runs on every bind, so a row scrolled back into view adds the same
                    // index again.
                    subscriptionManager.roadmap.renderedRowWithSkillIndex
                        .plusAssign(item.index())
                }
            }
    }

    /**
     * This returns a list position, which counts the pre-test and header rows, or -1 if the skill
     * is absent.
     */
    fun getItemIndex(skill: Skill) = items.indexOf(skill)

    @DrawableRes
    private fun getSkillStatusImageId(skill: Skill): Int {
        val currentSkillIndex = roadmap.currentSkill.index()
        val maxAchievedSkillIndex = roadmap.maxAchievedSkill.index()
        val skillIndex = skill.index()

        return when {
            roadmap.isAllSkillsDone() -> R.drawable.level_finished
            skillIndex == currentSkillIndex -> R.drawable.level_current
            skillIndex == maxAchievedSkillIndex -> R.drawable.level_paused
            skillIndex < maxAchievedSkillIndex -> R.drawable.level_finished
            else -> R.drawable.level_locked
        }
    }

    companion object {
        /**
         * A marker object used as the list item for the pre-test row and matched with `is`.
         */
        object skillPreTest
    }
}
