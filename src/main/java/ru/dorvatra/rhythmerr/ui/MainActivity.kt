/*
 * MainActivity hosts the game screen: it forwards button and menu presses to the injected
 * RhythmGame controller and mirrors the game's UI channels (title, actions, layout, prompt,
 * message) into its views. onCreate inflates the views and starts game.init in mainScope. onStart
 * and onStop call game.awake and game.sleep, and onDestroy calls game.release. Channel
 * subscriptions are made in onPostResume and dropped in onPause, so views change only while the
 * activity is resumed. Game state goes into the instance bundle under BUNDLE_STATE_KEY and is
 * restored through the game asynchronously.
 */
package ru.dorvatra.rhythmerr.ui

import android.media.AudioManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.Button
import androidx.core.view.isVisible
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.koin.android.ext.android.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.databinding.ActivityMainBinding
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.ui.intro.OnFlyHintFragment
import ru.dorvatra.rhythmerr.ui.preferences.SecretMenuTouchListener

class MainActivity : BaseActivity() {

    companion object {
        const val BUNDLE_STATE_KEY = "STATE"
    }

    private lateinit var binding: ActivityMainBinding

    private var displayFragment: BaseFragment? = null
    private var userInterfaceLayout: UserInterfaceLayout? = null

    private val animations by lazy { Animations() }

    /**
     * Built lazily so viewById runs only after onCreate has set the content view; the first use
     * comes from the userPrompt subscription. shortPrompt passes 1.5f to pulseOnce and longPrompt
     * passes 1.1f, both with 200L.
     */
    private inner class Animations {
        val factory = ru.dorvatra.rhythmerr.ui.animation.Animations
        val shortPrompt: Animation
        val longPrompt: Animation

        init {
            shortPrompt = factory.pulseOnce(viewById(R.id.userPrompt), 1.5f, 200L)
            longPrompt = factory.pulseOnce(viewById(R.id.userPrompt), 1.1f, 200L)
        }
    }

    private val game: RhythmGame by inject()
    /**
     * Filled from the availableActions channel; it decides which menu items are visible and which
     * item ids are forwarded to the controller's doAction.
     */
    var supportedActionIds: List<Int> = emptyList()

    enum class IntentAction {
        CALIBRATE_LATENCY, START_EXERCISE, DO_NOTHING;

        companion object {
            /**
             * The match is exact and case-sensitive: "START_EXERCISE" gives START_EXERCISE, while
             * "start_exercise", null or "" all give DO_NOTHING.
             */
            fun findValue(actionName: String?): IntentAction {
                return if (actionName.isNullOrEmpty()) {
                    DO_NOTHING
                } else {
                    values().find { it.name == actionName } ?: DO_NOTHING
                }
            }
        }
    }

    /**
     * Recomputed on every read from the activity's current intent.
     */
    val intentAction: IntentAction
        get() = IntentAction.findValue(intent.action)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.activityToolbar)
        setHomeButtonEnabled(true)
        volumeControlStream = AudioManager.STREAM_MUSIC

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        binding.mainAction.onClick {
            game.launchWithController { mainAction() }
        }
        binding.altAction.onClick {
            game.launchWithController { altAction() }
        }

        // The intent-driven action runs in the same coroutine after game.init returns, so
        // calibrateLatency or startLesson reaches an initialised game.
        mainScope.launch {
            game.init(this@MainActivity)

            when (intentAction) {
                IntentAction.CALIBRATE_LATENCY -> game.withController { calibrateLatency() }
                IntentAction.START_EXERCISE -> game.withController { startLesson() }
                else -> {}
            }
        }
        // Touches on the toolbar go to SecretMenuTouchListener, which is given openServiceMenu as
        // its callback; that callback logs an event and opens the preferences screen.
        binding.activityToolbar.setOnTouchListener(SecretMenuTouchListener { openServiceMenu() })
        binding.userMessage.movementMethod = ScrollingMovementMethod()
    }

    private fun openServiceMenu() {
        tracker.trackEvent(Category.ACTIVATION, "Opened service menu")
        startActivity(Intents.preferences(this))
    }

    override fun onStart() {
        super.onStart()
        mainScope.launch {
            game.awake()
        }
    }

    /**
     * Subscribing here, paired with unsubscribing in onPause, makes every resume subscribe afresh
     * and avoids updating views while paused.
     */
    override fun onPostResume() {
        super.onPostResume()
        initSubscriptions()
    }

    private fun initSubscriptions() {
        val basicUi = subscriptionManager.basicUi
        subscribe(basicUi.title) { title = it.value }
        subscribe(basicUi.availableActions) { actions ->
            supportedActionIds = actions.items
            // Makes the framework call onPrepareOptionsMenu again, which re-applies item
            // visibility from the new ids.
            invalidateOptionsMenu()
        }
        subscribe(basicUi.mainActionName) {
            setButtonTextAndVisibility(binding.mainAction, it.value)
            updateButtonGroupVisibility()
        }
        subscribe(basicUi.altActionName) {
            setButtonTextAndVisibility(binding.altAction, it.value)
            updateButtonGroupVisibility()
        }

        subscribe(basicUi.uiLayout) {
            userInterfaceLayout = it

            // The old fragment is hidden before the new one is shown. If there is no layout, or
            // the layout creates no fragment, the placeholder is cleared instead.
            displayFragment?.hide()
            displayFragment = userInterfaceLayout?.createDisplayFragment()?.also {
                showFragment(it, R.id.displayPlaceholder)
            }
            if (displayFragment == null) {
                hideFragmentIfExists(R.id.displayPlaceholder)
            }
        }
        subscribe(basicUi.showBackButton) { setHomeButtonEnabled(it) }

        subscribe(basicUi.userPrompt) {
            val prompt = it.value
            binding.userPrompt.text = prompt
            if (prompt.isNotBlank()) {
                // A prompt longer than 5 characters gets the milder pulse: "Ready" (5) uses
                // shortPrompt and "Listen" (6) uses longPrompt. A blank prompt still replaces the
                // text but is not animated.
                val animation = if (prompt.length > 5) {
                    animations.longPrompt
                } else {
                    animations.shortPrompt
                }
                binding.userPrompt.startAnimation(animation)
            }
        }

        subscribe(basicUi.userMessage) {
            val message = it.text.value
            binding.userMessage.setRichText(message)
            // INVISIBLE rather than GONE, so the message area keeps its space in the layout when
            // empty.
            binding.userMessage.visibility = if (message.isNotBlank()) View.VISIBLE else View.INVISIBLE

            binding.userMessage.setBackgroundResource(
                if (it.attention) {
                    R.drawable.round_corners_attention_bg
                } else {
                    R.drawable.round_corners_message_bg
                }
            )
        }
    }

    override fun onPause() {
        // Removes every subscription this activity registered in initSubscriptions.
        subscriptionManager.unsubscribeOwnerFromAllChannels(this)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        mainScope.launch {
            game.sleep()
        }
    }

    override fun onDestroy() {
        mainScope.launch {
            game.release()
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        runBlocking { // the bundle has to be filled before this method returns
            val state = game.getSerializableState()
            // If putSerializable throws, the error is reported with the state's toString and the
            // bundle is left without the key.
            try {
                outState.putSerializable(BUNDLE_STATE_KEY, state)
            } catch (e: Exception) {
                tracker.trackError(
                    "Unable to save state", e,
                    EventProperties.properties("state" to state.toString())
                )
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key skips restoring. The cast sits inside the try, so a state of the wrong
        // type is reported rather than thrown.
        savedInstanceState.getSerializable(BUNDLE_STATE_KEY)?.let {
            mainScope.launch {
                try {
                    game.restoreSerializableState(it as RhythmGame.SerializableState)
                } catch (e: Exception) {
                    tracker.trackError(
                        "Unable to restore state", e
                    )
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Counts the supported items. Returning false when the count is 0 tells the framework not
        // to show the menu at all.
        var result = 0
        for (i in 0 until menu.size()) {
            menu.getItem(i).apply {
                val supported = supportedActionIds.contains(itemId)
                isVisible = supported
                // Items are always enabled; whether an item is supported only decides its
                // visibility.
                isEnabled = true
                if (supported) {
                    result++
                }
            }
        }
        return result > 0
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The action-bar home button goes through onNavigateUp. Any other supported id is
            // passed unchanged to the controller's doAction.
            item.itemId == android.R.id.home -> {
                onNavigateUp()
                true
            }
            supportedActionIds.contains(item.itemId) -> {
                game.launchWithController { doAction(item.itemId) }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setButtonTextAndVisibility(button: Button, text: String?) {
        // Hidden only for null or ""; a whitespace-only label still shows the button.
        button.isVisible = !text.isNullOrEmpty()
        button.text = text
    }

    private fun updateButtonGroupVisibility() {
        // The group is GONE only when both buttons are hidden; either one being visible shows it.
        binding.buttonsGroup.visibility = if (binding.mainAction.isVisible) {
            View.VISIBLE
        } else if (binding.altAction.isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun showHint(hintText: String) {
        // An empty hint shows nothing; otherwise the text is shown in an OnFlyHintFragment dialog
        // under that tag.
        if (hintText.isNotEmpty()) {
            val fragment = OnFlyHintFragment()
            fragment.hintText = hintText
            fragment.show(supportFragmentManager, "OnFlyHintFragment")
        }
    }

    override suspend fun back() {
        // Back navigation is handed to the game controller.
        game.withController { back() }
    }

    override fun onNavigateUp(): Boolean {
        // The event is logged first, with properties from buildStateEventProperties, and back runs
        // after it. The method returns true at once, before the coroutine has done anything.
        mainScope.launch {
            tracker.trackEvent(
                Category.ACTIVATION, "Navigate up button pressed",
                buildStateEventProperties()
            )
            back()
        }
        return true
    }

    private fun setHomeButtonEnabled(enable: Boolean) {
        // All three home flags move together; if there is no support action bar, nothing happens.
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(enable)
            setDisplayShowHomeEnabled(enable)
            setHomeButtonEnabled(enable)
        }
    }
}
