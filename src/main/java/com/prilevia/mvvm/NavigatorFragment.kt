/*
 * Holds a private fragment tag and request code, visible only within this file.
 */
package com.prilevia.mvvm

private const val FRAGMENT_TAG = "navigation"

private const val RC_NAVIGATOR = 153
