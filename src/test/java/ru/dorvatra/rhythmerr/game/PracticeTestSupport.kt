package ru.dorvatra.rhythmerr.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.SequencerSession
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.persistence.Preferences
import ru.dorvatra.rhythmerr.ui.MainActivity

/** Starts and drives a lesson the way a user does, on the engine stand-in's real clock. */
object PracticeTestSupport {
    val game: RhythmGame get() = GlobalContext.get().get()
    val preferences: Preferences get() = GlobalContext.get().get()
    val state: GameState get() = game.currentState

    fun startLesson(latencyMs: Long = 1): ActivityController<MainActivity> {
        preferences.soundLatencyMs = latencyMs
        val app = GlobalContext.get().get<Application>()
        return Robolectric.buildActivity(MainActivity::class.java, Intents.startLesson(app)).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets real time pass (the sequencer clock) until [condition] holds, at most [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            // The looper's clock follows the real one, which the engine's sequencer clock runs on
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (condition()) return
            if (now > end) fail("Timed out waiting for $what; state $state")
            Thread.sleep(5)
        }
    }

    /** Clicks the slides' button until the state leaves [from]. */
    fun passSlides(activity: MainActivity, from: GameState) {
        waitFor("the slides' button", 5000) { activity.findViewById<View>(R.id.continueButton)?.isShown == true }
        repeat(10) {
            if (state !== from) return
            activity.findViewById<View>(R.id.continueButton)?.takeIf { it.isShown }?.performClick()
            Thread.sleep(100)
            idle()
        }
        waitFor("leaving the slides", 3000) { state !== from }
    }

    private val session get() = game.audioEngine.sequencer.session

    /**
     * Waits for the next bar of sight reading and taps the notes of the pattern it shows; false
     * once the exercise is over.
     */
    fun readBar(activity: MainActivity): Boolean {
        val before = session
        waitFor("a bar", 6000) { state !is SightReadingState || session !== before }
        if (state !is SightReadingState) return false
        val bar = session
        val channels = GlobalContext.get().get<SubscriptionManager>().exercise.patterns
        val pattern = channels.currentAndNextPattern.lastValue?.current ?: return true
        for (time in pattern.buildTimeline().items) {
            // Until the engine reports the bar's first position its clock reads far ahead
            waitFor("note at $time", 4000) { bar.currentMusicTime.let { it >= time && it < 1.5f } }
            tap(activity, ((bar.currentMusicTime - time) * measureMs(bar)).toLong())
        }
        return true
    }

    private fun measureMs(session: SequencerSession) = session.musicParams.let {
        240_000f / it.tempoBpm * it.timeSignature.beats() / it.timeSignature.noteValue()
    }

    /**
     * Waits for the recording of an answer and taps the pattern's notes, each [offset] measures
     * from its time; [skip] notes are left out.
     */
    fun answer(activity: MainActivity, offset: Float = 0f, skip: Int = 0, timeoutMs: Long = 8000) {
        waitFor("answer recording", timeoutMs) {
            val cycle = state as? QuestionAndAnswerCycleState
            cycle == null || cycle.hasInitialized() && cycle.answerProcessor.isRecording
        }
        val processor = (state as? QuestionAndAnswerCycleState)?.answerProcessor ?: return
        val notes = processor.pattern!!.buildTimeline().items.drop(skip)
        for (time in notes) {
            val at = 1 + time + offset
            waitFor("note at $time", 4000) { session.currentMusicTime >= at }
            // The finger came down at the note's time, however late this thread woke
            tap(activity, ((session.currentMusicTime - at) * measureMs(session)).toLong())
        }
        waitFor("answer end", 4000) { !processor.isRecording }
    }

    /** A touch-down on the tap pad, as a finger gives it. */
    fun tap(activity: MainActivity, lateMs: Long = 0) {
        val pad = activity.findViewById<View>(R.id.tapPad)!!
        val now = SystemClock.uptimeMillis() - lateMs
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        pad.dispatchTouchEvent(event)
        event.recycle()
    }
}
