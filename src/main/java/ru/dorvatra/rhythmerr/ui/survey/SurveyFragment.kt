/*
 * Base for survey screens: builds a padded relative layout with a question text view pinned to the
 * top and a nested relative layout below it, which each subclass fills through buildAnswerUi.
 * Subclasses share the injected game, the survey channels taken lazily from subscriptionManager,
 * and questionView, which their subscriptions update.
 */
package ru.dorvatra.rhythmerr.ui.survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.game.subscriptions.messages.SurveyChannels
import ru.dorvatra.rhythmerr.game.ui.surveys.Question
import ru.dorvatra.rhythmerr.ui.BaseFragment

import ru.dorvatra.rhythmerr.ui.generateId

abstract class SurveyFragment<Q : Question> : BaseFragment() {
    protected val game: RhythmGame by inject()
    protected val surveyChannels: SurveyChannels by lazy { subscriptionManager.surveys }
    protected var questionView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        context!!.relativeLayout {
            padding = dip(4)

            questionView = textView {
                // The generated id lets the answer layout be placed below this view, since below()
                // refers to the view by its id.
                id = generateId()
            }.lparams(width = matchParent) {
                alignParentTop()
            }
            relativeLayout {
                buildAnswerUi()
            }.lparams(width = matchParent) {
                // questionView was assigned a few lines above in this same build, so the let runs
                // here, and the answer area stretches from under the question to the bottom edge.
                questionView?.let { below(it) }
                alignParentBottom()
            }
        }

    protected abstract fun _RelativeLayout.buildAnswerUi()
}
