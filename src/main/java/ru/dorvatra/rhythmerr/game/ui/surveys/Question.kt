/*
 * Survey questions form a sealed hierarchy that can be stored with kotlinx serialization or Java
 * serialization. Callers check checkCondition against earlier answers to decide whether a question
 * applies, validate replies with isAnswerAcceptable, and encode with toJson.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.dorvatra.rhythmerr.tools.JsonSerializable

@Serializable
sealed class Question: java.io.Serializable, JsonSerializable {

    companion object {
        fun textToOption(text: String) =
            text.split(*charArrayOf()).let { Option(it.first(), it.last()) }
    }

    abstract val id: String
    /**
     * Holds an optional "id=value" rule: for "q1=yes", checkCondition passes only when
     * answers["q1"] is "yes", and a null rule always passes.
     */
    abstract val condition: String?

    fun checkCondition(answers: Map<String, String>) = condition?.split('=')
        ?.let { answers[it.first()] == it.last() } ?: true

    /**
     * Branching on the concrete type picks each subclass's serializer, and because the class is
     * sealed, a new subtype must be added here.
     */
    fun toJson(): String {
        return when(this) {
            is Text -> Json.encodeToString(this)
            is SingleOption -> Json.encodeToString(this)
            is WebPage -> Json.encodeToString(this)
        }
    }

    @Serializable
    data class Text(
        @SerialName("") override val id: String,
        val questionText: String,
        override val condition: String? = null
    ): Question()

    @Serializable
    data class SingleOption(
        @SerialName("") override val id: String,
        val questionText: String,
        val options: List<Option> = emptyList(),
        override val condition: String? = null
    ): Question()

    @Serializable
    data class WebPage(
        @SerialName("") override val id: String,
        val url: String,
        val exitUrlKeyword: String? = null,
        override val condition: String? = null
    ): Question() {

        /**
         * With a keyword set, an answer passes only if it contains that keyword; otherwise it only
         * needs to be non-blank.
         */
        override fun isAnswerAcceptable(answer: String) =
            exitUrlKeyword?.let { answer.contains(it) } ?: super.isAnswerAcceptable(answer)

    }

    @Serializable
    data class Option(
        @SerialName("") val id: String,
        val text: String
    ): java.io.Serializable, JsonSerializable

    /**
     * Text and SingleOption keep this default rule.
     */
    open fun isAnswerAcceptable(answer: String) = answer.isNotBlank()
}
