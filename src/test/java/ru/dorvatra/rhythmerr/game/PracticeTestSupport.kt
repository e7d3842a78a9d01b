package ru.dorvatra.rhythmerr.game

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.levels.ExerciseType
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.ui.MainActivity

/** Starts and drives a lesson the way a user does, on the clock the engine stand-in runs on. */
object PracticeTestSupport {
    /**
     * These are getters, so each use reads the current Koin instance and the state at that moment.
     */
    val game: RhythmGame get() = GlobalContext.get().get()
    val preferences: Preferences get() = GlobalContext.get().get()
    val state: GameState get() = game.currentState

    /**
     * The latency is stored before the activity starts, so the lesson starts with it.
     */
    fun startLesson(latencyMs: Long = 1): ActivityController<MainActivity> {
        preferences.soundLatencyMs = latencyMs
        return startMain()
    }

    /** A user past the skill test opens a lesson of the skill at [skill], at [tempo] for [type] when given. */
    fun openLesson(skill: Int, type: ExerciseType? = null, tempo: Int = 0): MainActivity {
        val roadmap = GlobalContext.get().get<Roadmap>()
        preferences.preTestHasFinished = true
        roadmap.currentSkill = roadmap.skillsList[skill]
        // The maximum is raised along with the current skill, since the roadmap refuses skills
        // above the maximum achieved.
        roadmap.maxAchievedSkill = roadmap.skillsList[skill]
        // The tempo is stored only for the given type; with no type the stored tempos stay as they
        // are.
        type?.let { preferences.setCurrentLevelTempo(it, tempo) }
        return startLesson().get().also { waitFor("exercise start", 5000) { state is StartExerciseState } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * One step of the looper's uptime clock, which the engine stand-in's sequencer runs on, and as
     * much real time for the engine and audio threads to catch up, however loaded the machine.
     */
    fun step() {
        // idleFor advances the looper's uptime clock by 10 ms and runs what falls due; the sleep
        // gives other threads the same in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
        // The positions the engine reported meanwhile are handled before the clock moves on
        runBlocking { withTimeoutOrNull(1000) { withContext(game.scopes.audio.coroutineContext) {} } }
    }

    /** Steps the clock until [condition] holds, at most [timeoutMs] of it. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is on the looper clock, which each step moves by 10 ms, so 5000 ms is about
        // 500 steps whatever the real time taken.
        val end = SystemClock.uptimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is checked first, so one that already holds never fails, even with a
            // zero timeout.
            if (SystemClock.uptimeMillis() > end) fail("Timed out waiting for $what; state $state")
            step()
        }
    }

    /** Clicks the slides' button until the state leaves [from]. */
    fun passSlides(activity: MainActivity, from: GameState) {
        waitFor("the slides' button", 5000) { activity.findViewById<View>(R.id.continueButton)?.isShown == true }
        // Up to 10 clicks, each followed by 100 ms of clock, returning as soon as the state leaves
        // from; the wait below covers a change that comes late.
        repeat(10) {
            if (state !== from) return
            activity.findViewById<View>(R.id.continueButton)?.takeIf { it.isShown }?.performClick()
            repeat(10) { step() }
        }
        waitFor("leaving the slides", 3000) { state !== from }
    }

    /**
     * A getter, because each bar runs in a new session object, and readBar tells bars apart by
     * identity.
     */
    private val session get() = game.audioEngine.sequencer.session

    /**
     * Waits for the next bar of sight reading and taps the notes of the pattern it shows; false
     * once the exercise is over.
     */
    fun readBar(activity: MainActivity): Boolean {
        val before = session
        // A new session object marks the next bar.
        waitFor("a bar", 6000) { state !is SightReadingState || session !== before }
        if (state !is SightReadingState) return false
        val bar = session
        val channels = GlobalContext.get().get<SubscriptionManager>().exercise.patterns
        // With no pattern shown yet, the bar is skipped and true keeps the caller reading.
        val pattern = channels.currentAndNextPattern.lastValue?.current ?: return true
        for (time in pattern.buildTimeline().items) {
            // Until the engine reports the bar's first position its clock reads far ahead
            waitFor("note at $time", 4000) { bar.currentMusicTime.let { it >= time && it < 1.5f } }
            // The tap is backdated by how far the clock has passed the note; at 120 bpm in 4/4,
            // 0.01 of a measure late is 20 ms.
            tap(activity, ((bar.currentMusicTime - time) * measureMs(bar)).toLong())
        }
        return true
    }

    private fun measureMs(session: SequencerSession) = session.musicParams.let {
        // The length of one measure in ms; for example, 120 bpm in 4/4 gives 240000 / 120 * 4 / 4
        // = 2000, and 6/8 at 120 gives 1500.
        240_000f / it.tempoBpm * it.timeSignature.beats() / it.timeSignature.noteValue()
    }

    /**
     * Waits for the recording of an answer and taps the pattern's notes, each [offset] measures
     * from its time; [skip] notes are left out.
     */
    fun answer(activity: MainActivity, offset: Float = 0f, skip: Int = 0, timeoutMs: Long = 8000) {
        waitFor("answer recording", timeoutMs) {
            val cycle = state as? QuestionAndAnswerCycleState
            // Outside a question-and-answer cycle the wait ends and the call returns below without
            // tapping.
            cycle == null || cycle.hasInitialized() && cycle.answerProcessor.isRecording
        }
        val processor = (state as? QuestionAndAnswerCycleState)?.answerProcessor ?: return
        val notes = processor.pattern!!.buildTimeline().items.drop(skip)
        for (time in notes) {
            // Times are in measures, and the answer's notes fall one measure after the start of
            // the session's clock; an offset of 0.06 at 75 bpm in 4/4 is 192 ms late.
            val at = 1 + time + offset
            waitFor("note at $time", 4000) { session.currentMusicTime >= at }
            // The finger came down at the note's time, however late this thread woke
            tap(activity, ((session.currentMusicTime - at) * measureMs(session)).toLong())
        }
        // Waiting for the recording to end keeps the next call from tapping into the same answer.
        waitFor("answer end", 4000) { !processor.isRecording }
    }

    /** A touch-down on the tap pad, as a finger gives it. */
    fun tap(activity: MainActivity, lateMs: Long = 0) {
        val pad = activity.findViewById<View>(R.id.tapPad)!!
        // The event's times are set back by lateMs, so it reads as pressed at the note's time.
        val now = SystemClock.uptimeMillis() - lateMs
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        pad.dispatchTouchEvent(event)
        event.recycle()
    }
}

/** Steps the clock that the engine stand-in's sequencer runs on until [done]. */
fun pumpUntil(timeoutMs: Long = 15000, screen: MainActivity? = null, done: () -> Boolean) = try {
    // fail throws an AssertionError; it is rethrown with the visible texts added.
    PracticeTestSupport.waitFor("the screen", timeoutMs, done)
} catch (timeout: AssertionError) {
    throw AssertionError("${timeout.message} ${screen?.describe()}")
}

/**
 * setup() takes the activity through create, start and resume and makes it visible.
 */
fun startMain(intent: Intent = Intents.startLesson(Application.context)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * A hidden view prints as "-", e.g. "altAction=-".
 */
fun MainActivity.describe() = listOf(R.id.userPrompt, R.id.userMessage, R.id.mainAction, R.id.altAction)
    .map { "${resources.getResourceEntryName(it)}=${if (visible(it)) text(it) else "-"}" } + "title=$title"

/** The view and all the views below it. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun MainActivity.visible(id: Int) = findViewById<View>(id)?.isShown == true

/**
 * performClick returns false when no listener handled the click, and check then throws.
 */
fun MainActivity.click(id: Int) = check(findViewById<View>(id)!!.performClick())

/** A menu item is pressed once the game offers it. */
fun MainActivity.menu(id: Int) {
    pumpUntil(screen = this) { supportedActionIds.contains(id) }
    check(shadowOf(this).clickMenuItem(id))
}

/** From the lesson's slides through its count-in to the exercise. */
fun MainActivity.playToExercise(until: () -> Boolean) {
    pumpUntil(screen = this) {
        // Presses only while until() is false: the continue button if shown, otherwise the main
        // action.
        if (!until()) listOf(R.id.continueButton, R.id.mainAction).firstOrNull { visible(it) }?.let { button ->
            val page = { Triple(PracticeTestSupport.state, findViewById<ViewPager>(R.id.pager)?.currentItem, visible(button)) }
            val before = page()
            click(button)
            // one press at a time: wait for the next page, or for the next state once the button is gone
            val end = SystemClock.uptimeMillis() + 3000
            // Keeps stepping while nothing has changed, or while the button is gone but the state
            // is still the same, for at most 3000 ms of clock.
            while (SystemClock.uptimeMillis() < end && page().let { it == before || !it.third && it.first === before.first }) {
                PracticeTestSupport.step()
            }
        }
        until()
    }
}
