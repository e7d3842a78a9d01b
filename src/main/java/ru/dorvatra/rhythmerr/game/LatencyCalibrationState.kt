/*
 * Drives the acoustic latency calibration screen: it shows hint slides, then counts the player's
 * pad taps while a LatencyCalibrator measures them from captured audio. The inner
 * MeasureProgressChecker checks progress both from the calibrator's measurement callback and from
 * a delayed coroutine after each tap. Once enough measures exist, the average latency is saved
 * once and the main action becomes a continue button that starts the lesson. Taps are ignored
 * until the main action starts calibration, and back is blocked until a calibration has been
 * stored.
 */
package ru.dorvatra.rhythmerr.game

import android.util.Log

import java.io.Serializable

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.get

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.audio.latency.LatencyCalibrator
import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.UserMessage
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.ui.SlidesPresenter
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.game.ui.surveys.PredefinedSurvey
import ru.dorvatra.rhythmerr.tracking.Category

class LatencyCalibrationState :
    GameState() {

    /**
     * This field is not kept across serialization, so initTransientFields fetches it again from
     * Koin; padTap relies on that call having run.
     */
    @Transient
    private lateinit var scopes: CoroutineScopes

    /**
     * This field is kept with the state. The calibrator and checker are only created while it is
     * still null, so a restored state reuses them and only calls init() again.
     */
    private var calibrator: LatencyCalibrator? = null
    private var calibrationStarted = false

    /**
     * Counts the taps accepted since init. The checker compares it with the calibrator's
     * measurement count to find taps that gave no measure.
     */
    private var tryCount = 0

    var progressChecker: MeasureProgressChecker? = null

    override suspend fun init() {
        super.init()

        Application.instance.tracker.trackEvent(
            Category.ACTIVATION,
            "Calibration opened"
        )

        // Without microphone access there is nothing to measure, so the state hands over to the
        // permission request instead of showing hints.
        if (Application.instance.hasRecordAudioPermission()) {
            subscriptionManager.basicUi.sendTitle(R.string.calibrate_device)
            showSlides()
            tryCount = 0
        } else {
            Log.w(tag(), "Missed RECORD_AUDIO permission")
            game().changeState(AudioRecordPermissionRequestState())
        }
    }

    override fun initTransientFields() {
        super.initTransientFields()

        if (calibrator == null) {
            progressChecker = MeasureProgressChecker()
            // The callback lets the calibrator push each new measurement to the checker.
            // progressChecker is read when the callback runs, hence the safe call.
            calibrator = LatencyCalibrator { progressChecker?.onMeasure() }
        }
        calibrator!!.init()
        scopes = get()
    }

    private fun showSlides() {
        val compoundSlides = listOf(
            InfoSlide(R.string.calibrate_hint_1),
            InfoSlide(R.string.calibrate_hint_2),
            InfoSlide(R.string.calibrate_hint_3),
            InfoSlide(R.string.calibrate_hint_4),
            InfoSlide(R.string.calibrate_hint_5)
        ).run {
            // Inside run, this is the list, so the outer state must be named to reach
            // isUsingBluetoothAudio. plus returns a new list of six slides.
            if (this@LatencyCalibrationState.isUsingBluetoothAudio()) {
                plus(InfoSlide(R.string.recommendation_dont_use_bt_audio,
                                R.drawable.bluetooth_warning))
            } else {
                this
            }
        }
        SlidesPresenter(
            subscriptionManager,
            trackId = "Calibration"
        ).present(compoundSlides)
    }

    override suspend fun release() {
        calibrator?.release()
    }

    override suspend fun padTap(eventTime: Long): Boolean {
        // Returning false reports the tap as unhandled while calibration has not been started.
        if (!calibrationStarted) {
            return false
        }
        calibrator!!.makeLatencyMeasure(eventTime)
        tryCount++
        // Ждём окончания окна замера, затем проверяем прогресс: если замеров достаточно,
        // фиксируем результат и показываем, что можно продолжать.
        scopes.ui.launch {
            // Waiting one measure window gives the calibrator time to record this tap's measure
            // before the checker compares counts.
            delay(LatencyCalibrator.TIME_FRAME_MS.toLong())
            progressChecker?.onMeasure()
        }

        return true
    }

    override suspend fun back() {
        // While no calibration is stored, back never leaves the state. Once calibration has
        // started, it also warns the player not to interrupt.
        if (LatencyCalibrator.isLatencyCalibrated()) {
            super.back()
        } else {
            if (calibrationStarted) {
                subscriptionManager.basicUi.userMessage.send(
                    UserMessage(
                        R.string.calibrate_prevent_interruption,
                        true
                    )
                )
            }
        }
    }

    override suspend fun mainAction() {
        // The same action serves both phases: before enough measures it starts calibration, and
        // afterwards it is the continue button set by showContinueButton.
        if (calibrator!!.isHaveEnoughMeasures()) {
            // Уже откалиброванное устройство, пошли работать!
            game.withController { level ->
                level.startLesson()
            }
        } else {
            startCalibration()
        }
    }

    private suspend fun startCalibration() {
        val basicUi = subscriptionManager.basicUi
        basicUi.uiLayout.send(UserInterfaceLayout.GAME_LEVEL_BASIC)
        basicUi.userPrompt.send(R.string.calibrate_tap_with_interval)
        calibrationStarted = true

        eventTracker.trackEvent(
            Category.ACTIVATION,
            "Calibration started"
        )

        // The feedback survey action becomes available only once calibration has begun.
        registerAction(Actions.calibrationFeedback) {
            game.withController { level ->
                level.showSurveys(listOf(PredefinedSurvey.CALIBRATION_FEEDBACK.create()))
            }
        }
    }

    private suspend fun showContinueButton() {
        val basicUi = subscriptionManager.basicUi
        basicUi.sendMainActionName(R.string.action_continue)
        basicUi.clearMessage()
        basicUi.userPrompt.send(R.string.calibration_finished)
    }

    fun saveMeasuredLatency() {
        val latency = calibrator!!.avgLatencyMs
        LatencyCalibrator.calibrationFinished(latency, "Acoustic")
    }

    inner class MeasureProgressChecker: Serializable {
        private var lastTryCount = 0

        private var lastMeasureCount = 0

        private var badTryCount = 0

        private var finished = false

        suspend fun onMeasure() {
            if (calibrator!!.isHaveEnoughMeasures()) {
                // onMeasure can run twice for the final measure, once from the callback and once
                // after a tap's delay, so finished limits saving and the prompt to a single time.
                if (!finished) {
                    saveMeasuredLatency()
                    showContinueButton()
                    finished = true
                }
            } else {
                checkCalibrationGoingOk()
            }
        }

        private suspend fun checkCalibrationGoingOk() {
            val basicUI = subscriptionManager.basicUi
            if (calibrator!!.isAudioCaptureActive()) {
                val measureCount = calibrator!!.measurementsCount
                // Deltas cover only what happened since the last check that saw a new tap. A check
                // with no new tap leaves every counter unchanged.
                val tryDelta = tryCount - lastTryCount
                val measureDelta = measureCount - lastMeasureCount
                // Тапы, не давшие замера, считаем неудачными
                if (tryDelta > 0) badTryCount += tryDelta - measureDelta
                val badTries = badTryCount
                if (tryDelta > 0) {
                    if (measureDelta > 0) {
                        val progressPattern = context().getString(R.string.calibrate_progress)
                        basicUI.userMessage.plusAssign(
                                UserMessage(
                                        String.format(progressPattern, measureCount, calibrator?.targetMeasureCount)
                                )
                        )
                        badTryCount = 0
                    } else if (badTries > 2) {
                        basicUI.userMessage.plusAssign(
                            UserMessage(
                                calibrator?.jitHintId ?: R.string.empty,
                                true
                            )
                        )
                    }
                    lastTryCount = tryCount
                    lastMeasureCount = measureCount
                }
            } else {
                // While audio capture is inactive the counters stay untouched, so taps made
                // meanwhile fall into the deltas of the next active check.
                basicUI.userMessage.plusAssign(
                        UserMessage(R.string.calibration_unable_capture_audio, true)
                )
            }
        }
    }

    override val isRequiresAudioEngine: Boolean
        get() = true
}
