/*
 * Lists the one-time store products, each with its store id and a fallback USD price, all typed
 * INAPP.
 */
package ru.dorvatra.rhythmerr.iap

enum class InAppProduct(val productId: String, val defaultPriceUSD: Double) {
    ALL_LEVELS("all_levels", 2.99),
    LIFETIME_FULL_ACCESS("lifetime_full_access", 9.99),
    UNLIMITED_PRACTICE_TIME("unlimited_practice_time", 9.99)
    ;


    val type: InAppProductType
        get() = InAppProductType.INAPP

    companion object {
        fun mainProductForFullAccess(): InAppProduct = UNLIMITED_PRACTICE_TIME

        /**
         * Returns the earliest-declared entry whose productId is in the collection, or null if
         * none match.
         */
        fun byProductId(id: Collection<String>): InAppProduct? = entries.firstOrNull { id.contains(it.productId) }
    }
}
