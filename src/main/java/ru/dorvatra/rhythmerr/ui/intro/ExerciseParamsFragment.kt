/*
 * Shows the parameters of the current rhythm exercise and lets the user change tempo and accuracy
 * through dialogs. The parameters are skill type, tempo, time signature, rhythmic figure,
 * accuracy, a user message and practice-time counters. ExerciseParamsFragment builds its view in
 * code with Anko through the inner ExerciseParamsTable, which stores each value view in a fragment
 * field. initSubscriptions then binds those fields to streams from subscriptionManager, so values
 * flow from the game into the views. Edits go the other way: a dialog result updates the label at
 * once and sends a ChangeTempo or ChangeAccuracyLevel request on exerciseParamsControl, with tempo
 * editing gated by freemium.
 */
package ru.dorvatra.rhythmerr.ui.intro

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.below
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.padding
import org.jetbrains.anko.radioButton
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.experiments.AbTestManager
import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.Freemium
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.StartExerciseState
import ru.dorvatra.rhythmerr.game.TempoManager
import ru.dorvatra.rhythmerr.game.levels.FiguresSetPresenter
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeAccuracyLevel
import ru.dorvatra.rhythmerr.game.subscriptions.messages.control.ChangeTempo
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.ui.BaseFragment
import ru.dorvatra.rhythmerr.ui.levels.MeasureView
import ru.dorvatra.rhythmerr.ui.levels.TimeSignatureView
import ru.dorvatra.rhythmerr.ui.alignParentEndOrRight
import ru.dorvatra.rhythmerr.ui.alignParentStartOrLeft
import ru.dorvatra.rhythmerr.ui.generateId
import ru.dorvatra.rhythmerr.ui.useGeneratedId

class ExerciseParamsFragment : BaseFragment() {

    private lateinit var tempoValueView: TextView
    private lateinit var timeSignatureView: TimeSignatureView
    private lateinit var exerciseTypeView: TextView
    private lateinit var figureNameView: TextView
    private lateinit var figuresView: MeasureView
    private lateinit var accuracyRow: RelativeLayout
    private lateinit var accuracyValueView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var remainingRecommendedLessonTimeView: TextView
    /**
     * Nullable because the free-time row is built only when the freemium condition in createView
     * holds; when it is absent the view stays null.
     */
    private var remainingFreePracticeTimeTodayView: TextView? = null

    private val settings: Settings by inject()
    private val freemium: Freemium by inject()
    private val tempoManager: TempoManager by inject()
    private val abTestManager: AbTestManager by inject()

    /**
     * Building the table assigns every lateinit view field as a side effect, so those fields exist
     * only after this call returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ExerciseParamsTable().createView(AnkoContext.create(context))
    }

    /**
     * Each callback writes into a view field set during onCreateView; if a stream delivered a
     * value before the view was built, reading the lateinit field would throw
     * UninitializedPropertyAccessException.
     */
    override fun initSubscriptions() {
        super.initSubscriptions()

        with (subscriptionManager) {
            music.apply {
                tempoBpm.subscribe { tempoValueView.text = it.toString() }
                timeSignature.subscribe { timeSignatureView.timeSignature = it }
            }

            exercise.apply {
                exerciseType.subscribe { exerciseTypeView.textResource = it.skillNameResId }

                // FiguresSetPresenter turns the figure set into a name resource for the label and
                // a pattern that MeasureView draws.
                figures.subscribe {
                    val presenter = FiguresSetPresenter(it.figures)
                    figureNameView.textResource = presenter.getNameResId()
                    figuresView.pattern = presenter.getPattern()
                }

                accuracyLevel.subscribe { level ->
                    val shouldShow = settings.isUserAllowedToControlAccuracy || level != AccuracyManager.AccuracyLevel.MEDIUM

                    accuracyRow.visibility = if (shouldShow) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    if (shouldShow) {
                        accuracyValueView.textResource = level.resId
                    }
                }
            }

            session.apply {
                recommendContinuePracticeMin.subscribe { remainingRecommendedLessonTimeView.text = it.toString() }
                // The ?. call drops the update when the free-time row was never built.
                remainingFreeTimeMin.subscribe { remainingFreePracticeTimeTodayView?.text = it.toString() }
            }

            basicUi.apply {
                userMessage.subscribe {
                    messageTextView.text = it.text.value
                    // Attention messages get the attention background; all others get transparent,
                    // which clears any earlier highlight.
                    messageTextView.backgroundColorResource = if (it.attention) R.color.attention_bg else R.color.transparent
                }
            }
        }
    }

    /**
     * The picker is limited to TempoManager.minTempo..tempoManager.maxTempo() and shows each value
     * as "N bpm"; applyValue runs only on OK with a different value, e.g. current 100 and OK at
     * 100 does nothing, OK at 110 passes 110.
     */
    fun AnkoContext<Context>.showTempoDialog(currentTempo: Int, applyValue: (Int) -> Unit) {
        alert {
            titleResource = R.string.choose_tempo

            // The picker comes from its own AnkoContext with no parent, so it is not added to any
            // layout before it becomes the dialog's custom view.
            val picker = AnkoContext.create(context).numberPicker {
                setFormatter { value: Int -> "$value bpm" }
                minValue = TempoManager.minTempo
                maxValue = tempoManager.maxTempo()
                value = currentTempo
            }

            customView = picker

            positiveButton (android.R.string.ok) {
                if (picker.value != currentTempo) {
                    applyValue(picker.value)
                }
            }
            negativeButton (android.R.string.cancel) { }
        }.show()
    }

    /**
     * Shown instead of the tempo dialog when usage is not unlimited; Unlock asks RhythmGame's
     * controller to open the purchase screen with a new StartExerciseState, and Cancel only closes
     * the dialog.
     */
    private fun AnkoContext<Context>.showPaidFeaturesDialog() {
        alert {
            titleResource = R.string.paid_feature
            messageResource = R.string.paid_tempo_control_dialog_message

            positiveButton(R.string.unlock) {
                get<RhythmGame>().launchWithController {
                    showPurchaseScreen(StartExerciseState())
                }
            }

            negativeButton(android.R.string.cancel) { }
        }.show()
    }

    /**
     * Inner so the builders can assign the fragment's view fields and read freemium, settings and
     * subscriptionManager; the order of rows in createView is their order on screen.
     */
    inner class ExerciseParamsTable : AnkoComponent<Context>, KoinComponent {
        override fun createView(ui: AnkoContext<Context>): View = with(ui) {
            linearLayout {
                orientation = LinearLayout.VERTICAL
                layoutParams = TableLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                padding = dip(4)

                row {
                    label(R.string.skill_type)
                    exerciseTypeView = value()
                }

                row {
                    label(R.string.tempo)
                    tempoValueView = value()

                    editButton(tempoValueView) {
                        // If no tempo has arrived yet, 0 is used both as the picker's start value
                        // and as "from" in the tracking event.
                        val tempo = subscriptionManager.music.tempoBpm.lastValue ?: 0
                        eventTracker.trackEvent(Category.ACTIVATION, "Clicked button to change tempo")

                        if (freemium.isUnlimitedUsage) {
                            showTempoDialog(tempo) {
                                eventTracker.trackEvent(Category.ACTIVATION, "Changed tempo manually", EventProperties.properties("from" to tempo, "to" to it))
                                // The label is updated immediately rather than waiting for the
                                // tempoBpm stream to report the new tempo.
                                tempoValueView.text = it.toString()
                                subscriptionManager.exerciseParamsControl.changeTempoRequest.send(ChangeTempo(it))
                            }
                        } else {
                            showPaidFeaturesDialog()
                        }
                    }
                }

                row {
                    label(R.string.time_siganture)
                    valueView {
                        frameLayout {
                            // The TimeSignatureView is added to the frame first and then sized to
                            // 32 by 72 dp.
                            timeSignatureView = TimeSignatureView(context).also {
                                addView(it)
                            }.apply {
                                layoutParams = FrameLayout.LayoutParams(context.dip(32), context.dip(72))
                            }
                        }
                    }
                }

                row {
                    // label returns the caption TextView; the value is placed below it and
                    // assigned to figureNameView, so that field holds the figure name, not the
                    // caption.
                    figureNameView = label(R.string.rhythmic_figure).let {
                        value().apply {
                            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                below(it)
                            }
                        }
                    }

                    // Aligning to both parent edges under the name stretches the MeasureView
                    // across the row width at a height of 72 dp.
                    figuresView = MeasureView(context).also {
                        addView(it)
                    }.apply {
                        layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, context.dip(72)).apply {
                            alignParentStartOrLeft()
                            alignParentEndOrRight()
                            below(figureNameView)
                        }
                    }
                }

                // row returns its RelativeLayout, kept here so the accuracy subscription can
                // toggle the row's visibility.
                accuracyRow = row {
                    label(R.string.accuracy)
                    accuracyValueView = value()

                    editButton(accuracyValueView) {
                        eventTracker.trackEvent(Category.ACTIVATION, "Clicked button to change accuracy")

                        // MEDIUM is the fallback before the first accuracy value, the same level
                        // the visibility rule hides when the user has no accuracy control.
                        val accuracy = subscriptionManager.exercise.accuracyLevel.lastValue
                                ?: AccuracyManager.AccuracyLevel.MEDIUM

                        showAccuracyDialog(accuracy) {
                            eventTracker.trackEvent(Category.ACTIVATION, "Changed accuracy manually", EventProperties.properties("from" to accuracy, "to" to it))
                            accuracyValueView.textResource = it.resId
                            subscriptionManager.exerciseParamsControl.changeAccuracyLevelRequest.send(ChangeAccuracyLevel(it))
                        }
                    }
                }

                row {
                    // No static text here; the userMessage subscription fills in the text and
                    // background.
                    messageTextView = label {
                        it.textColorResource = R.color.text_color
                    }
                }

                row {
                    label(R.string.recommended_time_to_continue_practice)
                    remainingRecommendedLessonTimeView = value()
                }

                // Evaluated once when the view is built: the row exists only for limited usage
                // when remaining free minutes do not exceed the daily free duration, e.g. 5
                // remaining of 10 shows it, while unlimited usage never builds it.
                if ((!freemium.isUnlimitedUsage && freemium.freeSessionRemainingMin <= settings.sessionDailyFreeDurationMin)) {
                    row {
                        label(R.string.daily_free_time_available)
                        remainingFreePracticeTimeTodayView = value()
                    }
                }
            }
        }

        private fun _RelativeLayout.label(resId: Int) = label { it.textResource = resId }

        /**
         * The generated id lets other views be positioned relative to the label; modify runs after
         * the defaults, so it can override style or gravity.
         */
        private fun _RelativeLayout.label(modify: (TextView) -> Unit) = textView {
            id = generateId()
            textAppearance = R.style.Label
            gravity = Gravity.START

            modify(this)
        }.apply {
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                alignParentStartOrLeft()
            }
        }

        /**
         * create must add its view to this layout itself (as textView does inside value);
         * valueView only sets layout params that align the view to the parent's end.
         */
        private fun <V: View> _RelativeLayout.valueView(create: () -> V) = create().apply {
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                alignParentEndOrRight()
            }
        }


        /**
         * The generated id is required because editButton anchors LEFT_OF this view and throws
         * AnkoException when the id is NO_ID, so a value must be created before its edit button.
         */
        private fun _RelativeLayout.value(modify: (TextView) -> Unit = {}) = valueView {
            textView {
                id = generateId()
                textAppearance = R.style.Value
                gravity = Gravity.END

                modify(this)
            }
        }

        /**
         * Each row is its own RelativeLayout so the caption sits at the start, the value at the
         * end and any button left of the value; margins come from the level_params_row_margin
         * dimension, below and on both sides.
         */
        private fun _LinearLayout.row(init: _RelativeLayout.() -> Unit): RelativeLayout {
            id = generateId()
            return relativeLayout {
                init()
            }.apply {
                // The resources are used here to read the shared row margin.
                val resources = context.resources
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.level_params_row_margin)
                    horizontalMargin = resources.getDimensionPixelSize(R.dimen.level_params_row_margin)
                }
            }
        }

        /**
         * A 28 dp square image button placed directly left of valueView with a 4 dp gap; a click
         * runs handler.
         */
        private fun _RelativeLayout.editButton(valueView: View, handler: () -> Unit) = imageButton {
            backgroundColorResource = R.color.transparent
            padding = dip(2)
            scaleType = ImageView.ScaleType.FIT_XY
            onClick { handler() }
            setImageResource(R.drawable.btn_change)
        }.apply {
            layoutParams = RelativeLayout.LayoutParams(context.dip(28), context.dip(28)).apply {
                val targetId = valueView.id
                if (targetId == View.NO_ID) {
                    throw AnkoException("Id is not set for $valueView")
                }
                addRule(RelativeLayout.LEFT_OF, targetId)
                rightMargin = context.dip(4)
            }
        }
    }

    /**
     * selected is a local captured by the radio listeners and read by OK; applyValue runs only
     * when the final choice differs from initialValue.
     */
    fun AnkoContext<Context>.showAccuracyDialog(initialValue: AccuracyManager.AccuracyLevel, applyValue: (AccuracyManager.AccuracyLevel) -> Unit) {
        alert {
            titleResource = R.string.choose_accuracy_level

            val values = AccuracyManager.AccuracyLevel.values()
            var selected = initialValue

            customView {
                verticalLayout {
                    padding = dip(8)
                    radioGroup {
                        values.forEach { level ->
                            radioButton {
                                // RadioGroup tracks the checked button by id, so each radio button
                                // needs its own id for exclusive checking to work.
                                useGeneratedId()
                                textResource = level.resId
                                onCheckedChange { _, checked ->
                                    if (checked) {
                                        selected = level
                                    }
                                }

                                // Checking the initial level after the listener is attached fires
                                // that listener, which sets selected to the same initialValue.
                                if (level == initialValue) {
                                    isChecked = true
                                }
                            }
                        }
                    }

                    textView(R.string.warning_about_high_accuracy) {
                        textSize = 10f
                    }.lparams(WRAP_CONTENT, WRAP_CONTENT) {
                        margin = dip(4)
                    }
                }
            }

            positiveButton (android.R.string.ok) {
                if (selected != initialValue) {
                    applyValue(selected)
                }
            }
            negativeButton (android.R.string.cancel) { }
        }.show()
    }
}
