/*
 * Models a request body carrying one token, serialized by Moshi under the JSON name token.
 */
package com.prilevia.ut

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenRequest(
    @Json(name = "token") val token: String
)
