/*
 * Converts TokenRequest to and from JSON with Moshi, passing the token string through a String
 * adapter taken from the given Moshi instance. fromJson reads the object's names in any order,
 * skips values whose names are not token, and throws if token is null or never appears. toJson
 * writes a one-field object and refuses a null value.
 */
package com.prilevia.ut

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TokenRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TokenRequest>() {
    /**
     * selectName matches against this list, returning 0 for token and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "token")

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("TokenRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): TokenRequest {
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // If token appears twice, the later value overwrites the earlier one.
                    token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                            "token", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-property error is raised only after the whole object has been read.
        return TokenRequest(
            token = token ?: throw Util.missingProperty("token", "token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: TokenRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }
}
