/*
 * Defines a private name prefix and release suffix, visible only within this file.
 */
package com.prilevia.ut

private const val USERTESTING_PREFIX = "ut_"

private const val USERTESTING_RELEASE_SUFFIX = "_release"
