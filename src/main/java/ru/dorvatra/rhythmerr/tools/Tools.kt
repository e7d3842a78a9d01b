/*
 * Small extension helpers for JSON conversion, word casing, optional iteration, float distance and
 * formatting, and time unit conversion.
 */
package ru.dorvatra.rhythmerr.tools

import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

fun Map<String, Any>.toJSONObject() =
    JSONObject(this.mapValues { if (it.value is Enum<*>) (it.value as Enum<*>).name else it.value },)

fun String.snakeToCapitalizedWords() =
    this.split('_').joinToString(" ") { it.substring(0, 1).uppercase() + it.substring(1).lowercase() }

fun <T> Iterator<T>.optNext() = if (this.hasNext()) this.next() else null;

infix fun Float.distance(other: Float): Float = abs(this - other);
fun Float.format(digits: Int = 3) = Locale.ROOT.let { locale -> "%.${digits}f".format(locale, this) }

/**
 * Rounds to the nearest minute: 90000 ms gives 2.
 */
fun Long.msToMinutes() = (this / 60000.0).roundToInt();
fun Int.hoursToMilliseconds() = this * 60 * 60000L
fun Int.minutesToMilliseconds() = this * 60000L
