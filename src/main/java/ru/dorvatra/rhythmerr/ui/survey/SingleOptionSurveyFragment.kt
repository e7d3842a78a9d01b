/*
 * Shows a single-choice survey question as a scrollable vertical radio group and reports the
 * user's pick as the answer. buildAnswerUi builds the empty group once and keeps a reference to
 * it. Each question JSON then arrives through surveyChannels; it is decoded, its text is shown,
 * and the group is rebuilt with one button per option. A checked option sends its id through
 * game.launchWithController, but the "other" option reveals a comment field and sends that field's
 * text instead. Each edit of the field also sends the text again.
 */
package ru.dorvatra.rhythmerr.ui.survey

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import kotlinx.serialization.json.Json
import org.jetbrains.anko._RadioGroup
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioButton
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.wrapContent
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.game.ui.surveys.Question

class SingleOptionSurveyFragment : SurveyFragment<Question.SingleOption>() {
    /**
     * Marker id for the "other" option, got by passing the localized label through
     * Question.textToOption; decoded options are matched against it by id.
     */
    private val otherItemId = Question.textToOption(context!!.getString(R.string.survey_other_item)).id

    /**
     * Filled in by buildAnswerUi; while it is null, rebuildRadioGroup draws nothing.
     */
    private var radioGroup: _RadioGroup? = null
    private var otherItemCommentEdit: EditText? = null

    /**
     * Options most recently drawn, replaced at the end of each rebuild.
     */
    private var uiQuestionOptions: List<Question.Option> = emptyList()

    override fun _RelativeLayout.buildAnswerUi() {
        scrollView {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            // Lets the radio group stretch to the viewport height when it has few options.
            isFillViewport = true
            radioGroup {
                orientation = RadioGroup.VERTICAL
                radioGroup = this
            }.lparams(width = matchParent, height = wrapContent)
        }.lparams(width = matchParent, height = wrapContent) {
            // Aligning to both parent edges makes the scroll view span the full height between
            // them.
            alignParentTop()
            alignParentBottom()
        }
    }

    override fun initSubscriptions() {
        subscribe(surveyChannels.questionJson) {
            // decodeFromString throws on malformed JSON or JSON that does not fit
            // Question.SingleOption, so no rebuild happens for that message.
            val newQuestion = Json.decodeFromString(Question.SingleOption.serializer(), it)
            questionView?.text = newQuestion.questionText
            rebuildRadioGroup(newQuestion)
        }
    }

    private fun rebuildRadioGroup(surveyQuestion: Question.SingleOption) {
        val questionOptions = surveyQuestion.options
        radioGroup?.apply {
            // Clears the previous question's buttons and comment field so options do not pile up.
            removeAllViews()
            questionOptions.forEach { item ->
                radioButton {
                    text = item.text
                    // The click handler reads the option back from this tag to get its id.
                    tag = item
                    onClick { clicked ->
                        if (clicked !is RadioButton || !clicked.isChecked) {
                            return@onClick
                        }
                        val selectedOptionId = (clicked.tag as Question.Option?)?.id.orEmpty()
                        if (selectedOptionId == otherItemId) {
                            otherItemCommentEdit?.let { textEdit ->
                                textEdit.visibility = View.VISIBLE
                                // Sends whatever comment is already typed, so an answer is
                                // recorded even before the user edits the field.
                                game.launchWithController { userInput(textEdit.text.toString()) }
                            }
                        } else {
                            // INVISIBLE rather than GONE keeps the field's space, so the buttons
                            // do not shift.
                            otherItemCommentEdit?.visibility = View.INVISIBLE
                            game.launchWithController { userInput(selectedOptionId) }
                        }
                    }
                }.lparams(width = wrapContent, height = wrapContent) { topMargin = dip(4) }
                // Free-text comment field, shown only while the "other" option is selected
                if (item.id == otherItemId) {
                    // Added to the group right after the "other" button, so it appears beneath
                    // that option.
                    otherItemCommentEdit = editText {
                        addTextChangedListener(
                            object : TextWatcher {
                                override fun afterTextChanged(s: Editable) {
                                    // Each text change resends the full comment as the answer.
                                    game.launchWithController { userInput(s.toString()) }
                                }

                                override fun beforeTextChanged(
                                    s: CharSequence,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) = Unit

                                override fun onTextChanged(
                                    s: CharSequence,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) = Unit
                            }
                        )
                        // Stays hidden until the "other" option is clicked.
                        visibility = View.INVISIBLE
                    }.lparams(width = matchParent, height = wrapContent)
                }

            }
            uiQuestionOptions = questionOptions
        }
    }
}
