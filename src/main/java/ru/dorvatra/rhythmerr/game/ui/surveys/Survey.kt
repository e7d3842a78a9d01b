/*
 * Holds a survey's id and ordered questions, serializable by both kotlinx.serialization and
 * java.io; the vararg constructor lets PredefinedSurvey list questions inline.
 */
package ru.dorvatra.rhythmerr.game.ui.surveys

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.dorvatra.rhythmerr.tools.JsonSerializable

@Serializable
data class Survey(
    val surveyId: String,
    val questions: List<Question>
) : java.io.Serializable, JsonSerializable {
    constructor(surveyId: String, vararg questions: Question): this(surveyId, listOf(*questions))

    // Rendered as JSON
    override fun toString() = Json.encodeToString(serializer(), this)
}
