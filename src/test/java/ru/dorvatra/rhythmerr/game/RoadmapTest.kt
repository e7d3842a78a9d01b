/*
 * Checks the roadmap screen reached through the up button after opening the skill at index 3,
 * which makes it both current and the highest achieved. It checks the list's row count and that
 * tapping a skill beyond the achieved one only shows a toast. It also checks that a long press,
 * once confirmed, makes an earlier skill current and opens it, and that tapping the first skill
 * opens it. List positions are derived as skill index plus 2, one row for the skill test and one
 * for the first group's header, so the mapping holds for skills in the first group.
 */
package ru.dorvatra.rhythmerr.game

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.idle
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.openLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.Roadmap

@RunWith(RobolectricTestRunner::class)
class RoadmapTest {
    @Test
    fun roadmapOpensAchievedSkillsOnly() {
        val roadmap = GlobalContext.get().get<Roadmap>()
        val activity = openLesson(3)
        // The home button leads to the roadmap
        activity.onNavigateUp()
        // The state can change before the list is inflated, so both are awaited.
        waitFor("roadmap", 5000) { state is RoadmapState && activity.findViewById<ListView>(R.id.items_list) != null }
        val list = activity.findViewById<ListView>(R.id.items_list)!!
        // The skill test row, then each group's header and skills
        assertEquals(1 + roadmap.groupedSkills.size + roadmap.skillsList.size, list.adapter.count)
        // The row view comes from the adapter so the click listener receives a real row; `idle`
        // then runs the main looper so the toast or state change takes effect.
        fun click(skillIndex: Int) {
            val position = skillIndex + 2
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            idle()
        }

        // Index 5 is above the achieved index 3, so the current skill stays at 3.
        click(5)
        assertEquals(activity.getString(R.string.level_is_not_achieved), ShadowToast.getTextOfLatestToast())
        assertEquals(roadmap.skillsList[3], roadmap.currentSkill)

        // A long press asks, then sets the current skill and opens it
        list.onItemLongClickListener.onItemLongClick(list, null, 2 + 1, 3L)
        idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("skill 2 opened", 5000) { roadmap.currentSkill == roadmap.skillsList[1] && state is StartExerciseState }

        activity.onNavigateUp()
        waitFor("roadmap", 5000) { state is RoadmapState && activity.findViewById<ListView>(R.id.items_list) != null }
        // The list is looked up again because the roadmap screen is rebuilt after the skill
        // opened.
        val newList = activity.findViewById<ListView>(R.id.items_list)!!
        // Position 2 is skill index 0; a null view is enough for this listener here.
        newList.performItemClick(null, 2, 2L)
        waitFor("first skill opened", 5000) { roadmap.currentSkill == roadmap.skillsList[0] && state is StartExerciseState }
    }
}
