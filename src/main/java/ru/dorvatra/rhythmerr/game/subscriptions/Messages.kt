/*
 * Infix send helpers wrap a raw string or a resource id into StringValue.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

infix fun MessageChannel<StringValue>.send(value: String) { send(StringValue.ByValue(value)) }
infix fun MessageChannel<StringValue>.send(resId: Int) { send(StringValue.ByResId(resId)) }
