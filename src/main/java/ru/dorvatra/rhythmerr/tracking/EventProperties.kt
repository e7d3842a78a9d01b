package ru.dorvatra.rhythmerr.tracking

import org.json.JSONObject
import ru.dorvatra.rhythmerr.tools.toJSONObject

/**
 * Immutable set of event properties; json writes enum values by name.
 */
class EventProperties(private val properties: Map<String, Any>) {

    fun asMap(): Map<String, Any> = properties

    val json: JSONObject
        get() = properties.toJSONObject()

    companion object {
        // Shared default of trackEvent and trackError.
        val empty = EventProperties(emptyMap())

        // mapOf keeps the last pair of a repeated key.
        fun properties(vararg properties: Pair<String, Any>) = EventProperties(mapOf(*properties))
    }
}
