/*
 * Defines the key names for an upload's URL, file, ticket, email and property keys and values.
 */
package com.prilevia.ut

const val UPLOAD_URL_PARAM = "UPLOAD_URL"

const val UPLOAD_FILE_PARAM = "UPLOAD_FILE"

const val UPLOAD_TICKET_PARAM = "UPLOAD_TICKET"

const val UPLOAD_EMAIL_PARAM = "UPLOAD_EMAIL"

const val UPLOAD_PROPS_KEYS = "UPLOAD_PROPS_KEYS"

const val UPLOAD_PROPS_VALUES = "UPLOAD_PROPS_VALUES"
