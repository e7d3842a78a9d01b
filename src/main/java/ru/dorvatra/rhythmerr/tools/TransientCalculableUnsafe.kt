package ru.dorvatra.rhythmerr.tools

import java.io.Serializable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that computes its value on first read and keeps it; the value is not
 * serialized with its owner (it is computed again after deserialization) and no lock guards it.
 */
class TransientCalculableUnsafe<T>(private val calculate: () -> T) : ReadOnlyProperty<Any?, T>, Serializable {

    @Transient
    private var calculated = false

    @Transient
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!calculated) {
            value = calculate()
            // Set only after calculate returns, so a throwing calculation runs again on the next
            // read.
            calculated = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
