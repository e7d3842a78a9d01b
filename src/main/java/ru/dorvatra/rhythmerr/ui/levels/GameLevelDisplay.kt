/*
 * Runs a rhythm level screen: a shared layout with a tap pad, progress bar, count-in view, toast
 * and ripple, into which each subclass places its own exercise view. Touches on the pad and MIDI
 * note-on events become tap times that go to the injected game's controller, and an accepted touch
 * tap plays a ripple. Subscriptions push game and music state into the views. The binding lives
 * only from onCreateView to onDestroyView, and the lazily built Animations reads ripple sizes from
 * it, so both are dropped together.
 */
package ru.dorvatra.rhythmerr.ui.levels

import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.MidiDeviceInfo
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.RelativeLayout

import androidx.core.view.isGone
import androidx.core.view.isVisible

import kotlinx.coroutines.launch

import org.jetbrains.anko.sdk27.coroutines.onTouch
import org.koin.android.ext.android.inject

import com.prilevia.tools.VersionDetector

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.databinding.FragmentGameLevelDisplayBinding
import ru.dorvatra.rhythmerr.databinding.PatternAnswerViewBinding
import ru.dorvatra.rhythmerr.game.AnswerResult
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.midi.MidiEventsReceiver
import ru.dorvatra.rhythmerr.midi.MidiSupport
import ru.dorvatra.rhythmerr.ui.BaseFragment
import ru.dorvatra.rhythmerr.ui.animation.GoneWhenFinishedAnimationListener
import ru.dorvatra.rhythmerr.ui.animation.VisibleWhileAnimatedListener

/**
 * EV is the concrete exercise view type; subclasses create it in createExerciseView and then drive
 * it through exerciseView in their own subscriptions.
 */
sealed class GameLevelDisplay<EV : View> : BaseFragment() {

    /**
     * Assigned in onCreateView, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var exerciseView: EV
    private var _binding: FragmentGameLevelDisplayBinding? = null
    /**
     * Throws if read outside the view's lifetime; callbacks that can arrive late read _binding
     * with safe calls instead.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onStart only when MIDI is enabled, and destroyed in onStop on API 23 and above.
     */
    private var midiSupport: MidiSupport? = null

    private var _animations: Animations? = null
    /**
     * Built on first use and cached until onDestroyView clears it, so a recreated view gets
     * animations bound to its new views.
     */
    private val animations get() = _animations ?: Animations().also { _animations = it }
    private val game: RhythmGame by inject()

    private val roadmap by inject<Roadmap>()

    /**
     * On API 26 and above this is a 100 ms one-shot at default amplitude; below that it is null,
     * and vibrateWrongPhase falls back to a 200 ms legacy vibration.
     */
    private val vibeWrongPhaseEffect: VibrationEffect? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
        else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGameLevelDisplayBinding.inflate(inflater, container, false)
        exerciseView = createExerciseView(requireContext())
        binding.exerciseViewHolder.addView(exerciseView)
        return binding.root
    }

    abstract fun createExerciseView(context: Context) : EV

    override fun onDestroyView() {
        super.onDestroyView()
        // Set to null after super so that callbacks arriving after this see no binding instead of
        // a stale one; the animations, whose listeners hold this view's ripple and toast, go too.
        _binding = null
        _animations = null
    }

    override fun onStart() {
        // Touch and MIDI are set up on every start, because onStop tears MIDI down; each call
        // installs a fresh touch listener with reset tap state.
        super.onStart()
        initTouchReaction()
        initMidiIfSupported()
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            midiSupport?.destroy()
        }
    }

    override fun initSubscriptions() {
        subscribe(subscriptionManager.basicUi.mainActionName) {
            // A non-blank main action name hides the pad, and a blank one shows it again.
            binding.tapPad.isGone = it.value.isNotBlank()
        }

        subscriptionManager.exercise.run {
            subscribe(padEnabled) {
                binding.tapPadText.setText(
                    if (it) R.string.action_tap_anywhere
                    else R.string.empty
                )
            }
            subscribe(answerResult) {
                userSignal(it)
            }

            subscribe(progress) {
                binding.progressBar.apply {
                    max = it.maxValue
                    progress = it.progress
                }
            }
            subscribe(showCountIn) {
                binding.countInView.isVisible = it
            }
        }

        subscriptionManager.music.run {
            subscribe(timeSignature) {
                binding.countInView.timeSignature = it
            }
            subscribe(position) {
                binding.countInView.beatNumber = it.beatNumber
            }
        }
    }

    /**
     * Only PASSED and WRONG_ANSWER show a toast and return true; any other result, null included,
     * returns false with no visible effect.
     */
    private fun userSignal(signal: AnswerResult?): Boolean {
        if (signal in setOf(AnswerResult.PASSED, AnswerResult.WRONG_ANSWER)) {
            toastUserSignal(signal)
            return true
        }
        return false
    }

    /**
     * toastUserSignal is reached here only through userSignal, which filters to the two listed
     * results, so the warning drawable is the fallback for other callers.
     */
    private fun getToastImageResIdForUserSignal(answerResult: AnswerResult?) = when(answerResult) {
        AnswerResult.PASSED -> R.drawable.toast_ok
        AnswerResult.WRONG_ANSWER -> R.drawable.toast_wrong
        else -> R.drawable.pad_signal_warning
    }

    private fun toastUserSignal(answerResult: AnswerResult?) {
        val toastImageResId = getToastImageResIdForUserSignal(answerResult)
        with(binding.attentionToast) {
            setBackgroundResource(toastImageResId)
            startAnimation(animations.toastAnimation)
        }
    }

    /**
     * Declared inside the fragment so it can use the lazily created effect.
     */
    fun Vibrator.vibrateWrongPhase() {
        val vibe = vibeWrongPhaseEffect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibe != null) {
            vibrate(vibe)
        } else {
            vibrate(200)
        }
    }

    private fun initTouchReaction() {
        // These locals are captured by the touch handler and persist across its events.
        var lastTap = 0L
        var isDown = false
        var previousPointerCount = 0
        binding.tapPad.onTouch { v, event ->
            var action = event.action.toString()
            var tapTime: Long? = null
            // Milliseconds since the last registered tap, used to debounce extra finger downs.
            val eventTimeSinceLastTap = event.eventTime - lastTap
            // A tap is registered on the first touch, on repeated downs more than 50 ms apart,
            // or when a move brings in an additional pointer.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    action = "DOWN ($action)"
                    if (!isDown) {
                        tapTime = event.downTime
                        isDown = true
                    } else if (eventTimeSinceLastTap > 50) {
                        tapTime = event.eventTime
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    action = "MOVE ($action)"
                    // A move that adds pointers compared with the previous event counts as a new
                    // tap; if nothing was down yet, the gesture's down time is used instead of the
                    // move's time.
                    if (!isDown || event.pointerCount > previousPointerCount) {
                        tapTime = if (isDown) event.eventTime else event.downTime
                        isDown = true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    // The pointer count of an up event still includes the lifted finger, so a
                    // count of 1 means the last finger is leaving and the pad is released.
                    if (event.pointerCount == 1) {
                        isDown = false
                    }
                    action = "UP ($action)"
                }
            }
            tapTime?.let { lastTap = it }
            // Recorded after handling so the next MOVE compares against this event's count.
            previousPointerCount = event.pointerCount
            if (VersionDetector.isDebugVersion()) {
                Log.d(
                    "Rhythmerr-DEBUG",
                    "Touch: $action @ ${event.downTime}-${event.eventTime} (${event.eventTime - event.downTime}ms), pointerCount=${event.pointerCount}, index=${event.actionIndex}"
                )
            }
            // The Anko coroutine onTouch runs this handler in a coroutine, which is what lets the
            // suspend onPadTap be called here.
            tapTime?.let { onPadTap(it, event) }
        }
    }

    /**
     * Returns true if the game accepted the tap
     */
    protected open suspend fun onPadTap(eventTime: Long, motionEvent: MotionEvent): Boolean {
        // The ripple is drawn only when the controller accepts the tap; subclasses use the
        // returned flag for their own feedback.
        val tapAccepted = game.withController { padTapped(eventTime) }
        if (tapAccepted) {
            animations.animateRipple(motionEvent, binding.touchRipple)
        }
        return tapAccepted
    }

    private fun initMidiIfSupported() {
        if (isMidiEnabled()) {
            val listener = object: MidiEventsReceiver() {

                override fun noteOn(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
                    // The time is taken on receipt with uptimeMillis, the same clock as
                    // MotionEvent times, so MIDI and touch taps share a time base; the MIDI
                    // timestamp is not used for the tap.
                    val tapTime = SystemClock.uptimeMillis()
                    game.launchWithController {
                        midiNoteOn(tapTime)
                    }
                    super.noteOn(channel, timestamp, pitch, velocity)
                }

                override fun onConnected(deviceInfo: MidiDeviceInfo) {
                    // UI changes go through mainScope and _binding with safe calls, so a
                    // connection change after the view is destroyed changes nothing.
                    mainScope.launch {
                        _binding?.midiSupportMessage?.apply {
                            // The device's name property is formatted into the connected message.
                            this.text = getString(R.string.midi_device_connected).format(deviceInfo.properties.get(MidiDeviceInfo.PROPERTY_NAME))
                            isVisible = true
                        }
                    }
                }

                override fun onDisconnected() {
                    mainScope.launch {
                        _binding?.midiSupportMessage?.apply {
                            text = getText(R.string.midi_support_message)
                            isGone = true
                        }
                    }
                }
            }
            midiSupport = MidiSupport(requireContext(), listener)
        } else {
            // Without MIDI support the hint about MIDI stays hidden.
            binding.midiSupportMessage.isGone = true
        }
    }

    /**
     * The MIDI API needs API 23 and the device must report the MIDI feature; both are checked
     * before any MIDI object is created.
     */
    fun isMidiEnabled(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)



    private inner class Animations {
        // The true flag makes the scale and fade share the set's decelerate interpolator.
        val tapRippleAnimation = AnimationSet(true)
        val toastAnimation: Animation

        // The scale pivot is read from the ripple's size at first use. Animations is built on
        // demand, so this runs on the first toast or accepted tap of each view, when the layout
        // should already be measured.
        init {
            tapRippleAnimation.addAnimation(
                ScaleAnimation(
                    0f, 1f, 0f, 1f,
                    (binding.touchRipple.width / 2).toFloat(),
                    (binding.touchRipple.height / 2).toFloat()
                )
            )
            tapRippleAnimation.addAnimation(AlphaAnimation(1f, 0.1f))
            tapRippleAnimation.interpolator = DecelerateInterpolator(2f)
            tapRippleAnimation.duration = 200
            tapRippleAnimation.setAnimationListener(GoneWhenFinishedAnimationListener(binding.touchRipple))

            toastAnimation = AlphaAnimation(1f, 0f)
            toastAnimation.duration = 500
            toastAnimation.setAnimationListener(
                VisibleWhileAnimatedListener(binding.attentionToast)
            )
        }

        fun animateRipple(motionEvent: MotionEvent, ripple: View) {
            // Clearing the old animation lets a quick repeat tap restart the ripple from scratch.
            ripple.animation = null
            val params = ripple.layoutParams as RelativeLayout.LayoutParams

            // The content view's left and top are subtracted from the touch point; if the window
            // or content view is missing, the offset is 0.
            val contentView = activity?.window?.findViewById<View>(Window.ID_ANDROID_CONTENT)
            val fromViewX = contentView?.left ?: 0
            val fromViewY = contentView?.top ?: 0

            val x = motionEvent.x.toInt() - fromViewX
            val y = motionEvent.y.toInt() - fromViewY
            // Margins center the ripple on the point: a 100x100 ripple at x=300, y=500 with zero
            // offset gets left 250, top 450, and right and bottom -50.
            params.setMargins(x - ripple.width / 2, y - ripple.height / 2, -ripple.width / 2, -ripple.height / 2)
            ripple.layoutParams = params

            ripple.isVisible = true
            ripple.startAnimation(tapRippleAnimation)
        }

    }

    /**
     * Binds the pattern view's own layout to reach its listen icon and tempo block, and clears
     * that binding after the base view teardown.
     */
    class QuestionAndAnswer : GameLevelDisplay<PatternAnswerView>() {

        private var binding: PatternAnswerViewBinding? = null


        override fun createExerciseView(context: Context): PatternAnswerView {
            return PatternAnswerView(context).also {
                binding = PatternAnswerViewBinding.bind(it)
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            binding = null
        }

        override suspend fun onPadTap(eventTime: Long, motionEvent: MotionEvent): Boolean {
            val tapAccepted = super.onPadTap(eventTime, motionEvent)
            // On a rejected tap, the listen icon scales from double size back to normal in 200 ms,
            // pivoting on its top-left corner, the ScaleAnimation default.
            if (!tapAccepted)
                binding?.listenIcon?.apply {
                    val scaleAnimation = ScaleAnimation(2f, 1f, 2f, 1f).apply {
                        duration = 200
                    }
                    // Clearing first restarts the pulse when rejected taps come quickly.
                    clearAnimation()
                    startAnimation(scaleAnimation)
                }
            return tapAccepted
        }

        override fun initSubscriptions() {
            super.initSubscriptions()
            subscriptionManager.exercise.patterns.run {
                subscribe(currentPattern) {
                    exerciseView.setPattern(it)
                }
                subscribe(userAnswer) {
                    exerciseView.setAnswerReview(it)
                }
                subscribe(cursorType) {
                    // The cursor moves with the latest transition duration, or instantly with 0
                    // when none has been emitted yet.
                    exerciseView.setCursor(it, transitionDurationMs.lastValue ?: 0)
                }
                subscribe(currentNoteIndex) {
                    exerciseView.setCurrentNoteIndex(it)
                }
            }
            subscribe(subscriptionManager.music.tempoBpm) {
                exerciseView.setTempoBpm(it)
            }
            subscribe(subscriptionManager.exercise.showTempo) {
                // The tempo block's visibility follows the exercise's showTempo flag; the safe
                // call skips it when the pattern view binding is gone.
                binding?.tempoBlock?.isVisible = it
            }
        }
    }


    class SightReading : GameLevelDisplay<SightReadingView>() {
        override fun createExerciseView(context: Context): SightReadingView {
            return SightReadingView(context)
        }

        override fun initSubscriptions() {
            super.initSubscriptions()
            subscriptionManager.exercise.patterns.run {
                // Each new transition duration rebuilds the view's animations, converted to
                // milliseconds as a Long.
                subscribe(transitionDurationMs) {
                    exerciseView.initAnimations(it.toLong())
                }
                subscribe(currentAndNextPattern) {
                    // Current and next patterns arrive together, so the view can show the upcoming
                    // pattern beside the one being played.
                    exerciseView.setPatterns(it.current, it.next)
                }
                subscribe(userAnswer) {
                    exerciseView.setReview(it)
                }
            }
        }

    }

    /**
     * Uses an empty plain View, so the level has only the shared pad, progress, count-in and
     * feedback.
     */
    class Basic : GameLevelDisplay<View>() {
        override fun createExerciseView(context: Context): View {
            return View(context)
        }

    }

}
