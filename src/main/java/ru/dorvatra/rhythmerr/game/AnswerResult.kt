/*
 * Lists the two outcomes of checking an answer: wrong or passed.
 */
package ru.dorvatra.rhythmerr.game

enum class AnswerResult {
    WRONG_ANSWER,
    PASSED,
}
