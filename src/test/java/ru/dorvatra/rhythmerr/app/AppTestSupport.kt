package ru.dorvatra.rhythmerr.app

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.persistence.Preferences

/** Shared by the app tests: the running app, its Koin singles and a restart of the app. */
object AppTestSupport {
    /**
     * reified lets the type argument pick the Koin definition.
     */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    val preferences: Preferences get() = koin()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets real time pass (the game runs on its own threads) until the condition holds, for at most 5 s. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // After 250 rounds of 20 ms, one last check fails with a message.
        assertTrue("condition not reached in 5 s", condition())
    }

    /** Ends the running app and starts a new Application object on the same files, as the next start would. */
    fun restartApp(): Application {
        val old = Application.instance
        old.onTerminate()
        return Application().also {
            // attachBaseContext is protected; reflection attaches the new app to the running app's
            // base context, so it sees the same files and preferences.
            ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }
                .invoke(it, RuntimeEnvironment.getApplication().baseContext)
            // Called after attaching, as the system does.
            it.onCreate()
        }
    }
}
