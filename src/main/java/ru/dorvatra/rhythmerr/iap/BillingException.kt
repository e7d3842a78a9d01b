/*
 * Turns a billing result into an exception; a null result gives the message "null response".
 */
package ru.dorvatra.rhythmerr.iap

import com.android.billingclient.api.BillingResult

class BillingException(val response: BillingResult?) :
    Exception(response?.let { "Response code: ${it.responseCode}. Message: ${it.debugMessage}" } ?: "null response")
