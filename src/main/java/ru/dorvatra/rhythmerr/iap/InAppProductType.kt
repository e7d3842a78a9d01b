package ru.dorvatra.rhythmerr.iap

/**
 * typeString is the product type string the billing library expects, "inapp" for one-time
 * products.
 */
enum class InAppProductType(private val billingType: String) {
    INAPP("inapp");

    /**
     * Callers get the billing string, not the enum name "INAPP".
     */
    fun typeString(): String = billingType
}
