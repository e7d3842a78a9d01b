package ru.dorvatra.rhythmerr.game.subscriptions

/**
 * Wraps the text so StringValue channels can take plain strings.
 */
fun MessageChannel<StringValue>.send(value: String) { send(StringValue.ByValue(value)) }
fun MessageChannel<StringValue>.send(resId: Int) { send(StringValue.ByResId(resId)) }
