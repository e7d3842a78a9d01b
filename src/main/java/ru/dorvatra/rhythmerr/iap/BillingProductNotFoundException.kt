/*
 * Thrown when a requested in-app product is missing; the message names it.
 */
package ru.dorvatra.rhythmerr.iap

class BillingProductNotFoundException(product: InAppProduct) : Exception("Product $product not found")
