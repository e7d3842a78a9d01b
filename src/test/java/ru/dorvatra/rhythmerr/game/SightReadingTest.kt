/*
 * Tests the sight reading exercise at skill index 7. The first test reads up to 16 bars, tapping
 * each shown pattern on time, and expects the exercise to end and the roadmap to move to index 8.
 * The second test opens at tempo 80 and then replaces the state with a finish state that does not
 * advance, carrying a rollback slide and a callback that returns to the last question-and-answer
 * skill. It expects skill 3, a lower sight reading tempo, a failed result, and the rollback slide
 * shown with a hint.
 */
package ru.dorvatra.rhythmerr.game

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.openLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.passSlides
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.preferences
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.readBar
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.Roadmap

@RunWith(RobolectricTestRunner::class)
class SightReadingTest {
    @Test
    fun sightReadingEndsAfterARunOfCorrectBars() {
        val roadmap = GlobalContext.get().get<Roadmap>()
        preferences.accuracyLevel = AccuracyManager.AccuracyLevel.LOW
        // Top tempo with the low accuracy level set above.
        val activity = openLesson(7, ExerciseType.SIGHT_READING, TempoManager.maxTempo)
        passSlides(activity, state)
        waitFor("sight reading", 5000) { state is SightReadingState }
        var bars = 0
        // `readBar` returns false once the state is no longer sight reading; the counter caps the
        // run at 16 bars, and the loop body is empty.
        while (bars++ < 16 && readBar(activity)) Unit
        waitFor("the next exercise", 8000) { state is StartExerciseState }
        // A run of correct bars advances the roadmap from 7 to 8.
        assertEquals(roadmap.skillsList[8], roadmap.currentSkill)
    }

    @Test
    fun failedExerciseRollsBackWithItsSlidesAndSlowsDown() {
        val roadmap = GlobalContext.get().get<Roadmap>()
        // Tempo 80 is a known starting value, so the slowdown can be checked against it.
        val activity = openLesson(7, ExerciseType.SIGHT_READING, 80)
        // The end sight reading gives a user stuck on it
        runBlocking {
            // Run inside `runBlocking` so the test thread continues only after the state has been
            // switched.
            game.changeState(FinishExerciseState(
                moveToNextSkill = false,
                cardsOnNegativeExit = listOf(InfoSlide(R.string.rollback_1)),
                onNegativeExitCallback = {
                    game.withController { moveToLastDoneSkillOfType(ExerciseType.QUESTION_AND_ANSWER) }
                }
            ))
        }
        waitFor("the easier exercise", 5000) { state is StartExerciseState }
        // Back to the last question-and-answer skill in the same time signature
        assertEquals(roadmap.skillsList[3], roadmap.currentSkill)
        // The failure lowered the stored sight reading tempo below the 80 set at opening.
        assertTrue(preferences.getCurrentLevelTempo(ExerciseType.SIGHT_READING, 0) < 80)
        assertEquals(ExerciseContext.Result.FAILED, game.practiceSession.finishedExercises.last().result)
        // The rollback slide, then the first failure's hint
        val texts = {
            activity.supportFragmentManager.fragments.mapNotNull { it.view }
                .flatMap { views(it) }.filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
        }
        // `texts` reads the shown text views of every fragment afresh on each call, so the wait
        // sees new pages as they appear.
        waitFor("the rollback slide", 3000) { activity.getString(R.string.rollback_1) in texts() }
        // The failure message lists all the visible texts.
        assertTrue(texts().toString(), activity.getString(R.string.hint_count_beats_out_loud) in texts())
    }
}
