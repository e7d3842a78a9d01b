/*
 * Signals a failure to connect to billing, with an optional message and cause.
 */
package ru.dorvatra.rhythmerr.iap

class BillingConnectionException(message: String? = null, cause: Exception? = null) : Exception(message, cause)
