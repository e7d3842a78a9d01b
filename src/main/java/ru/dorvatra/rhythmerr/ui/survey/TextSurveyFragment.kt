/*
 * Survey screen for free-text questions: an edit field passes every text change to the game as
 * user input. Subscriptions show the decoded question text and copy the game's current answer into
 * the field. That copy is skipped when the field already holds the same text.
 */
package ru.dorvatra.rhythmerr.ui.survey

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import kotlin.math.min

import kotlinx.serialization.json.Json

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.game.ui.surveys.Question

class TextSurveyFragment : SurveyFragment<Question.Text>() {
    private var editorView: EditText? = null
    override fun _RelativeLayout.buildAnswerUi() {
        editorView = editText(R.string.empty) {
            isVerticalScrollBarEnabled = true
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Each edit launches its own controller call that carries the whole current
                    // text, not only the changed part.
                    game.launchWithController {
                        userInput(s.toString())
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            })
        }.lparams(width = matchParent)
    }

    override fun initSubscriptions() {
        subscribe(surveyChannels.questionJson) {
            val question = Json.decodeFromString(Question.Text.serializer(), it)
            questionView?.text = question.questionText
        }
        subscribe(surveyChannels.currentAnswer) {
            editorView?.apply {
                // setText triggers afterTextChanged, which sends the text to the game again, so
                // writing only on a difference avoids extra userInput calls when the field already
                // matches.
                if (text.toString() != it) {
                    // Keep the cursor/selection position, clamped to the new text length
                    val selection = Pair(selectionStart, selectionEnd)
                    setText(it)
                    // For example, with the cursor at 10 and a new answer of length 4, both ends
                    // become 4, so the selection stays within the text.
                    setSelection(min(selection.first, it.length), min(selection.second, it.length))
                }
            }
        }
    }
}
