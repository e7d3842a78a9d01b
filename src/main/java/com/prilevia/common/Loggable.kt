/*
 * Declares an empty interface with no members, usable only as a type marker.
 */
package com.prilevia.common

interface Loggable {
}
