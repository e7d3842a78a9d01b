/*
 * A new user opens the app and is placed by the skill test rather than entering a lesson. It
 * starts the lesson without marking the skill test finished, passes the test's slides and answers
 * four patterns: two on time and two 0.06 measures late. It then expects placement at skill index
 * 1 and the explanation screen with its start button.
 */
package ru.dorvatra.rhythmerr.game

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.answer
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.passSlides
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.startLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.skilltest.FinishedSkillTestState
import ru.dorvatra.rhythmerr.game.skilltest.QaSkillTestState
import ru.dorvatra.rhythmerr.game.skilltest.StartQaSkillTestState

@RunWith(RobolectricTestRunner::class)
class SkillTestTest {
    @Test
    fun newUserIsPlacedAtTheFirstFigureFailedTwice() {
        // Unlike `openLesson`, this leaves the skill test unfinished, so the app starts it.
        val activity = startLesson().get()
        waitFor("skill test", 5000) { state is StartQaSkillTestState }
        passSlides(activity, state)
        waitFor("the test", 8000) { state is QaSkillTestState }
        // The skill test runs at 75 bpm.
        assertEquals(75, game.audioEngine.sequencer.session.musicParams.tempoBpm)
        // The intro and the eighths are tapped right, the main and the other pattern of the next
        // figure (with a rest) late beyond the window
        answer(activity)
        answer(activity)
        // The offset is in measures; in 4/4 at 75 bpm a measure is 240000 / 75 = 3200 ms, so 0.06
        // is about 192 ms late.
        answer(activity, offset = 0.06f)
        answer(activity, offset = 0.06f)
        waitFor("the test's end", 8000) { state is FinishedSkillTestState }
        val roadmap = GlobalContext.get().get<Roadmap>()
        // Failing the second figure twice places the user at index 1.
        assertEquals(roadmap.skillsList[1], roadmap.currentSkill)
        // The texts are compared only once the main action is visible.
        waitFor("the explanation", 3000) { activity.visible(R.id.mainAction) }
        assertEquals(activity.getString(R.string.skill_test_finished_explanation), activity.text(R.id.userMessage))
        assertEquals(activity.getString(R.string.action_start_practicing), activity.text(R.id.mainAction))
    }
}
