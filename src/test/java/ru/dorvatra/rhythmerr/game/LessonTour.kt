/*
 * Walks through one question-and-answer lesson the way a user would, stopping at each screen to
 * print the visible texts, the state class and the activity title, and drawing some screens to PNG
 * files. `show` collects text from the shown views in tree order and renders the decor view into a
 * bitmap. `lesson` drives the activity through `PracticeTestSupport`: slides, count-in, then three
 * on-time answers with the app's pass, fail and miss counts. The `shot` counter persists across
 * `show` calls, so the files are numbered in the order they are drawn.
 */
package ru.dorvatra.rhythmerr.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.answer
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.game
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.openLesson
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.passSlides
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.preferences
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.state
import ru.dorvatra.rhythmerr.game.PracticeTestSupport.waitFor
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.ui.MainActivity

/**
 * A lesson as a user runs it, for a person to watch (not part of the suite): run with
 * `mvn -B -o test -Dtest=LessonTour`; it prints what each screen shows and draws it to
 * target/lesson-tour/NN-name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LessonTour {
    /**
     * Relative to the working directory the test runs in; created when the instance is built.
     */
    private val dir = File("target/lesson-tour").apply { mkdirs() }
    /**
     * Incremented only when a picture is written, so file numbers stay consecutive.
     */
    private var shot = 0

    /**
     * With `picture` false only the texts are printed and nothing is written.
     */
    private fun show(activity: MainActivity, name: String, picture: Boolean = true) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // A view that is not shown ends the walk for its whole subtree.
            if (!view.isShown) return
            // Newlines are replaced so that each text prints on a single line.
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString().replace('\n', ' ')
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        println("== $name (${state.javaClass.simpleName}, title \"${activity.title}\")")
        texts.forEach { println("   $it") }
        if (!picture) return
        // Zero-padded index, then name; the third picture of this run, for example, is
        // "03-answer-3.png".
        val file = File(dir, "%02d-%s.png".format(++shot, name))
        // Width and height are raised to at least 1 because `Bitmap.createBitmap` rejects zero
        // sizes, which a view that was never laid out reports.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless; the stream is closed by `use` even if compression throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> $file")
    }

    @Test
    fun lesson() {
        preferences.accuracyLevel = AccuracyManager.AccuracyLevel.LOW
        val activity = openLesson(6, ExerciseType.QUESTION_AND_ANSWER, TempoManager.maxTempo)
        // The first picture is delayed until the slides' button shows, so the slide is drawn
        // rather than a blank screen.
        waitFor("slides", 5000) { activity.findViewById<View>(ru.dorvatra.rhythmerr.R.id.continueButton)?.isShown == true }
        show(activity, "slides")
        passSlides(activity, state)
        waitFor("count-in", 3000) { state is CountInState || state is QuestionAndAnswerExerciseState }
        show(activity, "count-in")
        waitFor("exercise", 5000) { state is QuestionAndAnswerExerciseState }
        // A few patterns, each tapped on time, judged as the app judges them
        repeat(3) {
            answer(activity)
            // The statistics are cumulative, so each line shows totals so far.
            val statistics = game.exerciseContext().exerciseStatistics
            println("   judged: ${statistics.passCount} passed, ${statistics.failCount} failed, ${statistics.missCount} missed")
            // Only the third answer (index 2) is drawn; the first two are printed only.
            show(activity, "answer-${it + 1}", picture = it == 2)
        }
    }
}
