/*
 * Defines a fixed catalogue of surveys as enum constants, each of which builds a fresh Survey on
 * demand through create(). Every create() passes the constant's derived id as the survey id and
 * fills question texts and option lists from app resources. string() and options() fetch those
 * resources through Koin at call time, not when the enum loads, so Koin must be running before any
 * create() call. Some constants override defaultTriggerSettings; the rest keep the base default.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.tools.snakeToCapitalizedWords

/**
 * Implements KoinComponent only so the helpers below can call get(); no dependency is stored, and
 * resources are looked up again on every string() or options() call.
 */
enum class PredefinedSurvey : KoinComponent {
    /**
     * A single-option score question followed by a free-text comment; the score list keeps
     * resource order because options() is called without its flags.
     */
    NPS {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Score",
                string(R.string.survey__nps_question),
                options(R.array.survey__nps_items)
            ),
            Question.Text(
                "Comment",
                string(R.string.explain_your_answer)
            )
        )
    },
    /**
     * Unlike HOW_DID_YOU_KNOW_ABOUT_APP, the text question here has no fourth "Id=answer" string
     * naming the first question.
     */
    DID_YOU_USE_APP_IN_THE_PAST {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Is returned user",
                string(R.string.survey__did_you_use_this_app_in_the_past),
                options(R.array.survey__yes_no)
            ),
            Question.Text(
                "How did you know about app",
                string(R.string.survey__how_did_you_know_about_app)
            )
        )
    },
    /**
     * Channels are shuffled and the "other" item is appended last; the Keywords question carries
     * "Channel=PM Search", which pairs the Channel question's id with one of its answer texts.
     */
    HOW_DID_YOU_KNOW_ABOUT_APP {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Channel",
                string(R.string.survey__how_did_you_know_about_app),
                options(R.array.survey__how_did_you_know_about_app__channels, true, true)
            ),
            Question.Text(
                "Keywords",
                string(R.string.survey__which_keywords_have_you_used_for_search),
                "Channel=PM Search"
            )
        )
    },
    /**
     * Three single-option questions with no "Id=answer" strings, each list kept in resource order.
     */
    USER_DETAILS {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Instrument",
                string(R.string.survey__user_details__instrument),
                options(R.array.survey__user_details__instrument)
            ),
            Question.SingleOption(
                "Level",
                string(R.string.survey__user_details__level),
                options(R.array.survey__user_details__level)
            ),
            Question.SingleOption(
                "Skill",
                string(R.string.survey__user_details__skill),
                options(R.array.survey__user_details__skill)
            )
        )
    },
    /**
     * The Bug question's "Problem=Bug" names the first question by its id "Problem" and one answer
     * text. Both option lists are shuffled, each with the "other" item last.
     */
    WHAT_PROBLEM_IS_SLOWING_YOUR_SKILL_IMPROVEMENT {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Problem",
                string(R.string.survey__what_problem_is_slowing_your_skill_improvement),
                options(
                    R.array.survey__what_problem_is_slowing_your_skill_improvement__problems,
                    true,
                    true
                )
            ),
            Question.SingleOption(
                "Bug",
                string(R.string.survey__main_app_problem),
                options(R.array.survey__app_problems, true, true),
                "Problem=Bug"
            ),
            Question.Text(
                "Comment",
                string(R.string.explain_your_answer)
            )
        )
    },
    /**
     * Text-only variant of the survey above: the same prompt string, asked as one free-text
     * Comment question.
     */
    WHAT_PROBLEM_IS_SLOWING_YOUR_SKILL_IMPROVEMENT_TEXT {
        override fun create() = Survey(
            id,
            Question.Text(
                "Comment",
                string(
                    R.string.survey__what_problem_is_slowing_your_skill_improvement
                )
            )
        )
    },
    /**
     * Same shape as WHAT_PROBLEM_IS_SLOWING_YOUR_SKILL_IMPROVEMENT, except that the problem list
     * keeps resource order and gets no "other" item.
     */
    WHY_DID_YOU_STOP_PRACTICING {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Problem",
                string(R.string.survey__why_did_you_stop_practicing),
                options(R.array.survey__why_did_you_stop_practicing__problems)
            ),
            Question.SingleOption(
                "Bug",
                string(R.string.survey__main_app_problem),
                options(R.array.survey__app_problems, true, true),
                "Problem=Bug"
            ),
            Question.Text(
                "Comment",
                string(R.string.explain_your_answer)
            )
        )
    },
    WHY_DID_YOU_STOP_PRACTICING_TEXT {
        override fun create() = Survey(
            id,
            Question.Text(
                "Comment",
                string(R.string.survey__why_did_you_stop_practicing)
            )
        )
    },
    PURCHASE_REJECT_OLD {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Reason",
                string(R.string.why_dont_you_buy_premium_lessons),
                options(R.array.purchase_dismiss_reasons, true, true)
            ),
            Question.Text(
                "Comment",
                string(R.string.explain_your_answer)
            )
        )

        // Only hasPurchase is given, so the trigger event stays at SurveyTriggerSettings' own
        // default.
        override val defaultTriggerSettings = SurveyTriggerSettings(
            hasPurchase = false
        )
    },
    /**
     * Every follow-up except the final Comment carries a "Reason=..." string naming one answer of
     * the first question. For example, the three store and purchase checks all share
     * "Reason=Billing issues", and both price questions share "Reason=High price".
     */
    PURCHASE_REJECT_DETAILED {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Reason",
                string(R.string.why_dont_you_buy_premium_lessons),
                options(R.array.purchase_dismiss_reasons, true, true)
            ),
            Question.SingleOption(
                "Bug",
                string(R.string.survey__main_app_problem),
                options(R.array.survey__app_problems, true, true),
                "Reason=Bug"
            ),
            Question.Text(
                "Cup of coffee price",
                string(R.string.survey__purchase_reject__what_is_a_price_for_a_cup_of_coffee_in_your_city),
                "Reason=High price"
            ),
            Question.Text(
                "Price for lesson with teacher",
                string(R.string.survey__purchase_reject__what_is_a_price_for_on_lesson_with_teacher),
                "Reason=High price"
            ),
            Question.Text(
                "Another skill to improve",
                string(R.string.survey__purchase_reject__what_skill_you_need),
                "Reason=I don't feel my skills improving"
            ),
            Question.SingleOption(
                "Play Market Working",
                string(R.string.survey__purchase_reject__play_market_work),
                options(R.array.survey__yes_no),
                "Reason=Billing issues"
            ),
            Question.SingleOption(
                "Latest version of Play Market",
                string(R.string.survey__purchase_reject__latest_version_of_play_market),
                options(R.array.survey__yes_no_dont_know),
                "Reason=Billing issues"
            ),
            Question.SingleOption(
                "Has purchased in other apps",
                string(R.string.survey__purchase_reject__did_you_buy_something_successfully_in_other_apps),
                options(R.array.survey__yes_no),
                "Reason=Billing issues"
            ),
            Question.Text(
                "Comment",
                string(R.string.explain_your_answer)
            )
        )

        override val defaultTriggerSettings = SurveyTriggerSettings(
            hasPurchase = false
        )
    },
    PURCHASE_REJECT_TEXT {
        override fun create() = Survey(
            id,
            Question.Text("Comment", string(R.string.why_dont_you_buy_premium_lessons_ask_email))
        )

        // OpenedPremiumSkill is passed as the first positional argument, together with hasPurchase
        // false.
        override val defaultTriggerSettings = SurveyTriggerSettings(
            SurveyTriggerEvent.OpenedPremiumSkill,
            hasPurchase = false
        )
    },
    PURCHASE_DOUBT {
        override fun create() = Survey(
            id,
            Question.Text("Comment", string(R.string.survey__what_doubt))
        )

        // Unlike the purchase-reject surveys, this one sets hasPurchase to true, paired with the
        // PurchasedIAP event.
        override val defaultTriggerSettings = SurveyTriggerSettings(
            SurveyTriggerEvent.PurchasedIAP,
            hasPurchase = true
        )
    },
    CALIBRATION_FEEDBACK {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "Problem",
                string(R.string.please_choose_calibration_problem),
                options(R.array.calibration_typical_problems)
            ),
            Question.Text("Comment", string(R.string.explain_your_answer))
        )
    },
    INTERVIEW_INVITATION {
        override fun create() = Survey(
            id,
            Question.Text(
                "Answer",
                string(R.string.survey__interview_invitation)
            )
        )
    },
    PHONE_INTERVIEW_INVITATION {
        override fun create() = Survey(
            id,
            Question.Text(
                "Answer",
                string(R.string.survey__interview_invitation_by_phone)
            )
        )
    },
    /**
     * The "Id=answer" strings chain here: ReadyForInterview names "AreYouTeacher=Yes", and the
     * WebPage names "ReadyForInterview=Yes". The page address comes from a string resource rather
     * than a literal.
     */
    CALENDY_TEACHER_INTERVIEW_INVITATION {
        override fun create() = Survey(
            id,
            Question.SingleOption(
                "AreYouTeacher",
                string(R.string.survey__are_you_teacher),
                options(R.array.survey__yes_no)
            ),
            Question.SingleOption(
                "ReadyForInterview",
                string(R.string.survey__help_us_improving_app_for_teacher),
                options(R.array.survey__yes_no),
                "AreYouTeacher=Yes"
            ),
            Question.WebPage(
                "webview",
                string(R.string.calendy_invitation_url),
                "invitees",
                "ReadyForInterview=Yes"
            )
        )
    };

    /**
     * Each call returns a new Survey; resource lookups and any shuffling run again every time, so
     * two calls can differ in option order.
     */
    abstract fun create(): Survey

    // e.g. "Purchase Reject Text Survey"
    val id: String by lazy { name.snakeToCapitalizedWords() + " Survey" }

    /**
     * Each constant that does not override this gets its own SurveyTriggerSettings() with every
     * argument at its default.
     */
    open val defaultTriggerSettings = SurveyTriggerSettings()

    /**
     * Resolves Application.Resources from Koin on each call; Koin's get() throws if no such
     * definition is registered at that moment.
     */
    protected fun string(strId: Int) = get<Application.Resources>().getString(strId)

    /**
     * Builds an option list from a string array. Shuffling happens before the "other" item is
     * appended, so that item is always last. For example, [A, B, C] with both flags true might
     * give [C, A, B, Other], while both flags false gives [A, B, C].
     */
    protected fun options(
        arrId: Int,
        addOtherItem: Boolean = false,
        randomize: Boolean = false
    ): List<Question.Option> {
        var options = get<Application.Resources>().getStringArray(arrId).toMutableList()
        if (randomize) {
            // shuffled() returns a new list in random order, so the order can change between
            // calls; it is copied back to a mutable list so add() below still works.
            options = options.shuffled().toMutableList()
        }
        if (addOtherItem) {
            options.add(string(R.string.survey_other_item))
        }
        // Every text, including the appended "other" item, is converted through
        // Question.textToOption.
        return options.map { Question.textToOption(it) }
    }
}
