/*
 * Maps premium features to the products that unlock them and the one product offered to buy.
 */
package ru.dorvatra.rhythmerr.iap

enum class PremiumFeature(
    val accessProducts: Set<InAppProduct>,
) {
    UNLIMITED_ACCESS_TO_ALL_LEVELS(
        setOf(
            InAppProduct.ALL_LEVELS,
            InAppProduct.LIFETIME_FULL_ACCESS,
            InAppProduct.UNLIMITED_PRACTICE_TIME
        )
    ) {
        // Resolves on each read to UNLIMITED_PRACTICE_TIME.
        override val sellProduct: InAppProduct
            get() = InAppProduct.mainProductForFullAccess()
    }
    ;

    abstract val sellProduct: InAppProduct
}
