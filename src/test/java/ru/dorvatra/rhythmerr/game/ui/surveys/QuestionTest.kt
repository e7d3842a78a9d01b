/*
 * Checks that a condition written as "Question=Answer" opens a question only when the answers map
 * holds exactly that answer for that question, and that a question with no condition opens with no
 * answers at all.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuestionTest {

    @Test
    fun aConditionNamesTheQuestionAndTheAnswerThatOpensTheFollowUp() {
        val followUp = Question.SingleOption("Bug", "Which bug?", condition = "Problem=Bug")

        assertTrue(followUp.checkCondition(mapOf("Problem" to "Bug")))
        assertFalse(followUp.checkCondition(mapOf("Problem" to "No time to practise")))
        assertFalse(followUp.checkCondition(emptyMap()))
        assertTrue(Question.Text("Comment", "Why?").checkCondition(emptyMap()))
    }
}
