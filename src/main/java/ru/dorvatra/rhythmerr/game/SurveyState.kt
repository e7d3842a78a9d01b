/*
 * Runs survey questions as a game state. Init flattens every survey's questions into one queue and
 * shows the first one whose condition holds against the answers given so far. Each user input is
 * stored under the question id and shows or hides the continue action, depending on whether the
 * answer is acceptable. The main action advances to the next question. When the next question
 * belongs to another survey, when the queue runs dry or when the state is released, the previous
 * survey's answers go to the event tracker, the survey is marked as passed and the answers are
 * cleared.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable
import java.util.LinkedList
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.game.ui.UserInterfaceLayout
import ru.dorvatra.rhythmerr.game.ui.surveys.Question
import ru.dorvatra.rhythmerr.game.ui.surveys.Survey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties

class SurveyState(
    private val surveys: List<Survey>,
    private val backState: RhythmGame.SerializableState,
    private val nextState: RhythmGame.SerializableState
) : GameState() {
    /**
     * Null before the first question and after finishSurveys; mainAction relies on null to leave
     * for nextState instead of advancing.
     */
    private var currentQuestion: SurveyQuestion? = null

    override suspend fun init() {
        super.init()

        subscriptionManager.basicUi
            .sendTitle(R.string.survey_title)

        questionsQueue.addAll(
            surveys.flatMap { survey ->
                survey.questions.map { question -> SurveyQuestion(survey, question) }
            }
        )

        showNextQuestionOrFinish()
    }

    private val questionsQueue = LinkedList<SurveyQuestion>()
    /**
     * Answers keyed by question id in insertion order; it is cleared per survey, so question
     * conditions can only see answers from the same survey.
     */
    private val answers = linkedMapOf<String, String>()

    private suspend fun showNextQuestionOrFinish() {
        // Reports the answer to the question being left, only if the user entered one.
        currentQuestion?.let { question ->
            val id = question.question.id
            answers[id]?.let { answer ->
                trackAnsweredQuestion(question.survey.surveyId, id, answer)
            }
        }

        val next = getNextQuestion()

        if (next != null) {
            showQuestion(next)
        } else {
            finishSurveys()
        }
    }

    // Skips queued questions whose condition is not met by the current answers.
    private fun getNextQuestion(): SurveyQuestion? {
        // pollFirst removes the head for good, so a question whose condition fails is dropped:
        // with queue [a, b, c] and a failing, a is discarded and b returned; recursion runs at
        // most once per queued question.
        val question = questionsQueue
            .pollFirst()
            ?.takeIf { it.question.checkCondition(answers) }

        question?.let { return it }

        return if (questionsQueue.isNotEmpty()) {
            getNextQuestion()
        } else {
            null
        }
    }

    private suspend fun showQuestion(question: SurveyQuestion) {
        val oldSurvey = currentQuestion?.survey

        if (oldSurvey != null && oldSurvey != question.survey) {
            markSurveyFinished(oldSurvey)
        }

        currentQuestion = question

        questionsQueue -= question

        subscriptionManager.basicUi.uiLayout.send(
            when (question.question) {
                is Question.SingleOption ->
                    UserInterfaceLayout.SINGLE_OPTION_SURVEY

                is Question.Text ->
                    UserInterfaceLayout.TEXT_SURVEY

                is Question.WebPage ->
                    UserInterfaceLayout.WEB_VIEW
            }
        )

        subscriptionManager.surveys.apply {
            questionJson.send(question.question.toJson())
            // Prefills the view with any stored answer for this id, or an empty string.
            currentAnswer.send(answers[question.question.id].orEmpty())
        }

        subscriptionManager.basicUi.hideMainAndAltActions()
    }

    override suspend fun userInput(value: String) {
        currentQuestion?.let { question ->
            if (answers.put(question.question.id, value) != value) {
                subscriptionManager.surveys.apply {
                    if (question.question.isAnswerAcceptable(value)) {
                        subscriptionManager.basicUi
                            .sendMainActionName(R.string.action_continue)
                        currentAnswer.send(value)
                    } else {
                        subscriptionManager.basicUi.hideMainAndAltActions()
                        currentAnswer.send("")
                    }
                }
            }
        }
    }

    private fun markSurveyFinished(survey: Survey) {
        // A survey with no stored answers counts as canceled; otherwise each non-empty answer
        // becomes a metric named "surveyId: questionId".
        if (answers.isNotEmpty()) {
            answers.forEach { (question, answer) ->
                if (answer.isNotEmpty()) {
                    eventTracker.setMetric(survey.surveyId + ": " + question, answer)
                }
            }

            trackFinishedSurvey(survey)
        } else {
            trackCanceledSurvey(survey)
        }

        // The survey is marked as passed whether it was finished or canceled.
        SurveysManager().markSurveyAsPassed(survey)
        answers.clear()
    }

    private fun trackFinishedSurvey(survey: Survey) {
        eventTracker.trackEvent(
            Category.ACTIVATION,
            "Finished survey: ${survey.surveyId}",
            EventProperties(answers)
        )
    }

    private fun trackCanceledSurvey(survey: Survey) {
        eventTracker.trackEvent(
            Category.ACTIVATION,
            "Canceled survey: ${survey.surveyId}"
        )
    }

    private fun trackAnsweredQuestion(surveyId: String, questionId: String, answer: String) {
        eventTracker.trackEvent(
            category = Category.ACTIVATION,
            event = "Answered survey question $surveyId - $questionId",
            properties = EventProperties.properties("answer" to answer)
        )
    }

    private suspend fun finishSurveys() {
        subscriptionManager.basicUi.apply {
            uiLayout.send(UserInterfaceLayout.EMPTY)
            userPrompt.send(R.string.thanks_for_survey)

            // Closes the last survey here, since no later question triggers it; currentQuestion is
            // nulled afterwards so release does not close it twice.
            currentQuestion?.survey?.let { survey ->
                markSurveyFinished(survey)
            }

            sendMainActionName(R.string.action_continue)
        }

        currentQuestion = null
    }

    override suspend fun mainAction() {
        if (currentQuestion != null) {
            showNextQuestionOrFinish()
        } else {
            game().restoreSerializableState(nextState)
        }
    }

    override suspend fun back() {
        game().restoreSerializableState(backState)
    }

    override suspend fun release() {
        // Leaving mid-survey still reports the collected answers and marks the survey as passed.
        currentQuestion?.survey?.let {
            markSurveyFinished(it)
        }

        super.release()
    }

    private data class SurveyQuestion(val survey: Survey, val question: Question) : Serializable
}
