package ru.dorvatra.rhythmerr.screens

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.GameState
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.ui.MainActivity

/** Starts MainActivity with the intent the splash screen builds for a lesson. */
fun startMainActivity(intent: Intent = Intents.startLesson(Application.context)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Runs posted work and lets the game's own threads go on until the condition holds. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // The timeout counts real time, since the game's threads run in real time.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs posted work before each check, so results posted to the main thread are seen.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked after the condition, so a condition that holds at the deadline still passes.
        check(System.currentTimeMillis() < end) { "Condition not reached in $timeoutMs ms" }
        // Gives the game's own threads time to move on between checks.
        Thread.sleep(20)
    }
}

/**
 * The fragment in the display placeholder, or null when none is there.
 */
val MainActivity.displayed: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.displayPlaceholder)

fun MainActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id)!!.visibility == View.VISIBLE

fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

/** Every view of the given type in the displayed fragment, in layout order. */
inline fun <reified T : View> MainActivity.displayedViews(): List<T> =
    displayed?.view?.let { viewsOf(it, T::class.java) }.orEmpty()

fun <T : View> viewsOf(view: View, type: Class<T>): List<T> = when {
    // A matching view is returned without searching its children.
    type.isInstance(view) -> listOf(type.cast(view)!!)
    // Depth first, in child order, so the result follows layout order.
    view is ViewGroup -> (0 until view.childCount).flatMap { viewsOf(view.getChildAt(it), type) }
    else -> emptyList()
}

/**
 * Looked up on every use.
 */
val game: RhythmGame get() = Application.instance.game()

/** Moves the game on its own thread, as the level states do when an exercise ends. */
fun driveGameTo(state: () -> GameState) {
    // state() is called inside the launched block, so the state is built on the game's thread.
    game.launchWithController { game.changeState(state()) }
}

/** Taps the option of the displayed survey question that shows this text. */
fun MainActivity.chooseOption(text: String) =
    displayedViews<RadioButton>().single { it.text == text }.performClick()

/**
 * single() throws unless the displayed fragment has exactly one text field.
 */
fun MainActivity.answerText(text: String) = displayedViews<EditText>().single().setText(text)

/** Presses the main action once the state offers it. */
fun MainActivity.pressMainAction() {
    // The click then reaches the state that shows the action, not the one before it.
    waitUntil { shown(R.id.mainAction) }
    click(R.id.mainAction)
}

/**
 * Analytics events are logged under the AppMetrica tag; each message names the event.
 */
fun trackedEvents(): List<String> = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }
