package ru.dorvatra.rhythmerr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: a tour of the app for a person to look at (README, "Starting the app"). It opens the
 * launcher activity of the manifest, presses its start button and follows it to the next screen,
 * printing what each screen shows and writing target/tour-<n>-<activity>.png. The normal suite
 * skips it (pom, surefire excludes); `mvn -B -o test -Dtest=AppTour` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppTour {

    @Test
    fun tour() {
        val app = RuntimeEnvironment.getApplication()
        // Fails at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = show(1, launch)
        splash.findViewById<View>(R.id.startButton)!!.performClick()
        // The intent the click started; a screen that starts nothing fails in show.
        show(2, shadowOf(splash).nextStartedActivity)
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(number: Int, intent: Intent): Activity {
        // Whatever activity the intent names is built, so the tour follows the app's own flow.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The game runs on its own threads and posts to the main looper: let it settle.
        repeat(100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        val decor = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(decor, texts)
        println("Screen $number: ${type.simpleName} (${intent.action ?: "no action"})")
        println("  title: ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title}")
        texts.forEach { println("  $it") }

        // The decor has its size after setup; the class's qualifiers make it 360x640 dp, and
        // NATIVE mode draws real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/tour-$number-${type.simpleName}.png")
        // PNG is lossless, so the quality 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.path}")
        return activity
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // Only what is on the screen: not hidden, not scrolled off (a ViewPager's next page).
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) {
            texts += "${view.javaClass.simpleName}: ${view.text}"
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
        }
    }
}
