/*
 * Marks JSON-capable types; the extensions decode and encode them with the default kotlinx Json
 * instance.
 */
package ru.dorvatra.rhythmerr.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

interface JsonSerializable {
}

fun <T : JsonSerializable> String.parseJson(serializer: KSerializer<T>): T =
    Json.decodeFromString(serializer, this);

fun <T : JsonSerializable> T.toJson(serializer: KSerializer<T>) =
    Json.encodeToString(serializer, this)
