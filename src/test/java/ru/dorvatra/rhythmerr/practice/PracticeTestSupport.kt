package ru.dorvatra.rhythmerr.practice

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.GameState
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.ui.MainActivity
import java.time.Duration

/** The game's clock is the engine stand-in's thread: let real and looper time pass together until [done]. */
fun pumpUntil(timeoutMs: Long = 15000, screen: MainActivity? = null, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out in ${state()} ${screen?.describe()}")
}

fun state(): GameState = Application.instance.game().currentState

fun startMain(intent: Intent = Intents.startLesson(Application.context)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.describe() = listOf(R.id.userPrompt, R.id.userMessage, R.id.mainAction, R.id.altAction)
    .map { "${resources.getResourceEntryName(it)}=${if (visible(it)) text(it) else "-"}" } + "title=$title"

fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun MainActivity.visible(id: Int) = findViewById<View>(id)?.isShown == true

fun MainActivity.click(id: Int) = check(findViewById<View>(id)!!.performClick())

/** A menu item is pressed once the game offers it. */
fun MainActivity.menu(id: Int) {
    pumpUntil(screen = this) { supportedActionIds.contains(id) }
    check(shadowOf(this).clickMenuItem(id))
}

/** A finger on the tap pad, down and up, timed on the app's uptime clock as a real touch is. */
fun MainActivity.tapPad() {
    val pad = findViewById<View>(R.id.tapPad)!!
    val now = SystemClock.uptimeMillis()
    pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10f, 10f, 0))
}

/** From the lesson's slides through its count-in to the exercise. */
fun MainActivity.playToExercise(until: () -> Boolean) {
    pumpUntil(screen = this) {
        if (!until()) listOf(R.id.continueButton, R.id.mainAction).firstOrNull { visible(it) }?.let { button ->
            val page = { Triple(state(), findViewById<ViewPager>(R.id.pager)?.currentItem, visible(button)) }
            val before = page()
            click(button)
            // one press at a time: wait for the next page, or for the next state once the button is gone
            val end = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < end && page().let { it == before || !it.third && it.first === before.first }) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }
        until()
    }
}
