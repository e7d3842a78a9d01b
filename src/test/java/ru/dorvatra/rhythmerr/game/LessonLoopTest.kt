/*
 * Runs a question-and-answer lesson end to end under Robolectric and checks what follows it, and
 * separately checks that the pattern batch queue wraps around. `playExercise` sets the accuracy
 * level, opens the skill at index 6 at the top tempo and passes the slides and count-in. It then
 * answers patterns until the exercise state object is replaced, reading the progress bar after
 * each answer. The two lesson tests build on it: one checks the move to the next skill, tempo and
 * practice time, and the other changes the session through the hook just before the end so that a
 * finish screen appears. Preferences, roadmap and game all come from the Koin global context, so
 * each test depends on what it sets itself.
 */
package ru.dorvatra.rhythmerr.game

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.answer
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.openLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.passSlides
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.preferences
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.FigurePatternBatchQueue
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.rhythm.TimeSignature
import ru.dorvatra.rhythmerr.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class LessonLoopTest {
    /**
     * Resolved from Koin on every read, so it always reflects the instance in the running test's
     * context.
     */
    private val roadmap: Roadmap get() = GlobalContext.get().get()

    /**
     * A user past the skill test, on the last question-and-answer skill before sight reading, at
     * the top tempo, runs the exercise answering every pattern on time.
     */
    private var progress = 0

    /**
     * `beforeTheEnd` runs once the exercise state is reached and before the first answer, so its
     * changes are in place when the exercise finishes.
     */
    private fun playExercise(beforeTheEnd: () -> Unit = {}): MainActivity {
        preferences.accuracyLevel = AccuracyManager.AccuracyLevel.LOW
        val activity = openLesson(6, ExerciseType.QUESTION_AND_ANSWER, TempoManager.maxTempo)
        passSlides(activity, state)
        // The count-in can pass within a single step, so reaching the exercise directly also ends
        // this wait.
        waitFor("count-in", 3000) { state is CountInState || state is QuestionAndAnswerExerciseState }
        waitFor("exercise", 5000) { state is QuestionAndAnswerExerciseState }
        // Captured so the loop and the final wait compare by identity; leaving is detected even if
        // the next state has the same type.
        val exercise = state
        beforeTheEnd()
        var answers = 0
        // The post-increment tests the old count, so counts 0 through 19 pass and at most 20
        // patterns are answered.
        while (state === exercise && answers++ < 20) {
            answer(activity)
            // Integer percent of the bar; for example 3 of a max of 4 gives 75. Only the value
            // read after the last answer matters to the assertion, and a missing bar leaves it
            // unchanged.
            activity.findViewById<ProgressBar>(R.id.progressBar)?.let { progress = it.progress * 100 / it.max }
        }
        // Also reached when the 20-answer cap ends the loop, in which case this wait is what
        // fails.
        waitFor("the exercise's end", 5000) { state !== exercise }
        return activity
    }

    @Test
    fun questionAndAnswerExerciseEndsDoneAndTheNextStarts() {
        val practiceMs = preferences.accumulatedPracticeMs
        playExercise()
        // A full bar after the last answer shows that every pattern counted.
        assertEquals(100, progress)
        waitFor("next exercise", 5000) { state is StartExerciseState }
        // Passing the exercise at index 6 moves the roadmap on to index 7.
        assertEquals(roadmap.skillsList[7], roadmap.currentSkill)
        // The stored tempo rose above the value `openLesson` set.
        assertTrue(preferences.getCurrentLevelTempo(ExerciseType.QUESTION_AND_ANSWER, 0) > TempoManager.maxTempo)
        assertTrue(preferences.accumulatedPracticeMs > practiceMs)
        // The most recent entry is the exercise just played.
        assertEquals(ExerciseContext.Result.COMPLETED, game.practiceSession.finishedExercises.last().result)
    }

    @Test
    fun finishedSessionOffersFinishLessonAndContinue() {
        val activity = playExercise {
            // The user has practised the recommended time; a new day's free time has begun
            game.practiceSession.addPracticeTime(15 * 60_000L)
            preferences.freeSessionStartTimestamp = 0
            GlobalContext.get().get<Freemium>().refreshSession()
        }
        // The hook's changes make the end of the exercise lead to the finish screen rather than
        // straight to the next exercise.
        waitFor("finish screen", 5000) { state is FinishExerciseState }
        val finish = activity.findViewById<Button>(R.id.mainAction)!!
        // The button can be found before it is visible, so the texts are read only once it shows.
        waitFor("finish buttons", 3000) { finish.isShown }
        assertEquals(activity.getString(R.string.action_finish_lesson), finish.text)
        assertEquals(activity.getString(R.string.action_continue), activity.findViewById<Button>(R.id.altAction)!!.text)
        assertEquals(activity.getString(R.string.session_finished_excellent),
            activity.findViewById<TextView>(R.id.userMessage)!!.text.toString())
        // Finish lesson closes the activity rather than starting another exercise.
        finish.performClick()
        waitFor("activity finish", 3000) { activity.isFinishing }
    }

    @Test
    fun afterTheLastPatternBatchTheQueueStartsAgainFromTheFirst() {
        // A queue with a single figure in the default time signature.
        val queue = FigurePatternBatchQueue(TimeSignature.DEFAULT, setOf(RhythmicFigure.F2))
        val first = queue.getCurrentBatch()
        assertTrue(queue.hasMoreTemplates())
        // After `batchCount` moves the queue is back at its first batch, not exhausted.
        repeat(queue.batchCount()) { queue.moveToNextTemplate() }
        assertEquals(first, queue.getCurrentBatch())
    }
}
