/*
 * Shows a short survey at the bottom of the screen: a question with a negative and a positive
 * button, starting at ROOT and going on to either a rating request or a feedback request. The
 * current step lives in one property whose setter relabels the views through a lambda set in
 * onCreateView. Each button runs its Action, which logs an event and runs its block against the
 * fragment, then either moves to the returned question or hides the fragment on null. The step is
 * saved in the bundle, so a recreated fragment resumes where it left off.
 */
package ru.dorvatra.rhythmerr.ui.qa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventTracker
import ru.dorvatra.rhythmerr.ui.BaseFragment

class RateAppFragment : BaseFragment() {
  private val rateAppManager: RateAppManager
    get() = get()

  /**
   * Setting this calls updateUI, which does nothing until onCreateView installs the real lambda,
   * so a restore before the views exist only stores the value.
   */
  private var question = Question.ROOT
    set(value) {
      field = value
      updateUI(value)
    }

  private var updateUI: (Question) -> Unit = {}

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putSerializable("question", question)
    super.onSaveInstanceState(outState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Restores the step before any widget is built, so the widgets are created with that step's
    // text.
    savedInstanceState?.let { question = it.getSerializable("question") as Question }
    eventTracker.trackEvent(Category.ACTIVATION, "Rate App Survey: Showed")
    return context!!.relativeLayout {
      layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
      verticalLayout {
        val textView = textView(question.textId).lparams(wrapContent, wrapContent) {
          margin = dip(2)
        }
        linearLayout {
          val negativeButton = button(question.negative.nameId) {
            // The question is read when the button is clicked, not when it is built, so after a
            // step change the same button runs the new question's action.
            onClick { question.negative.trackAndExec(this@RateAppFragment) }
            backgroundResource = R.drawable.round_corners_negative_btn
          }.lparams(wrapContent, wrapContent) {
            weight = 0.5f
            margin = dip(2)
          }
          val positiveButton = button(question.positive.nameId) {
            onClick { question.positive.trackAndExec(this@RateAppFragment) }
            backgroundResource = R.drawable.round_corners_positive_btn
          }.lparams(wrapContent, wrapContent) {
            weight = 0.5f
            margin = dip(2)
          }
          // Keeps the three views so a later step change relabels them in place rather than
          // rebuilding the layout.
          updateUI = { newQuestion ->
            textView.textResource = newQuestion.textId
            positiveButton.textResource = newQuestion.positive.nameId
            negativeButton.textResource = newQuestion.negative.nameId
          }
        }.lparams(matchParent, wrapContent) {
          topMargin = dip(4)
          bottomMargin = dip(4)
        }
      }.lparams(matchParent, wrapContent) {
        alignParentBottom()
        margin = dip(12)
      }
    }
  }

  /**
   * The block runs with the fragment as its receiver, so it can reach rateAppManager, context and
   * activity. Returning null ends the survey and hides the fragment.
   */
  private class Action(val nameId: Int, val eventName: String, val block: RateAppFragment.() -> Question?) : KoinComponent {
    val eventTracker: EventTracker
      get() = get()

    fun trackAndExec(fragment: RateAppFragment) {
      eventTracker.trackEvent(Category.ACTIVATION, eventName)
      val nextQuestion = fragment.block()
      if (nextQuestion != null) {
        fragment.question = nextQuestion
      } else {
        fragment.hide()
      }
    }
  }

  private enum class Question(val textId: Int, val positive: Action, val negative: Action) {
    ROOT(
        R.string.rate_app_enjoy_question,
        Action(R.string.rate_app_enjoy_question_positive_button, "Rate App Survey: Enjoy? Yes") {
          // Both answers to the first question update the reject timestamp before moving to a
          // follow-up step.
          rateAppManager.updateRejectTimestampByNow()
          Question.RATING_REQUEST
        },
        Action(R.string.rate_app_enjoy_question_negative_button, "Rate App Survey: Enjoy? No") {
          rateAppManager.updateRejectTimestampByNow()
          Question.FEEDBACK_REQUEST
        }
    ),
    RATING_REQUEST(
        R.string.rate_app_rate_request,
        Action(R.string.rate_app_positive_button, "Rate App Survey: Rate? Yes") {
          // In the follow-up steps, only the positive answers mark the survey finished. The
          // negative answers just close it.
          rateAppManager.markRateAppSurveyFinished()
          rateAppManager.openPlayMarketForRating(context!!)
          null
        },
        Action(R.string.rate_app_reject_button, "Rate App Survey: Rate? No") {
          null
        }
    ),
    FEEDBACK_REQUEST(
        R.string.rate_app_feedback_request,
        Action(R.string.rate_app_positive_button, "Rate App Survey: Feedback? Yes") {
          // With no activity attached, the block returns null early, so the fragment hides without
          // sending the mail.
          rateAppManager.markRateAppSurveyFinished()
          (activity ?: return@Action null).sendFeedbackMail()
          null
        },
        Action(R.string.rate_app_reject_button, "Rate App Survey: Feedback? No") {
          null
        }
    )
  }
}
