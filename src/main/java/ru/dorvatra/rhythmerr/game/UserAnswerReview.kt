/*
 * Holds the per-beat verdict on a user's answer and its compact text form. toString writes the
 * measure count, "@", then the items joined by ";", with each item as its time to three decimals,
 * "/", and its status. parse splits on either delimiter, drops blank parts, reads the first part
 * as the count and passes the rest to parseItem. truncate trims trailing misses, and
 * isAnswerAccepted checks the statuses.
 */
package ru.dorvatra.rhythmerr.game

import java.io.Serializable
import java.util.Locale

data class UserAnswerReview(val measureCount: Int, val items: List<Item>): Serializable {

    enum class Status {
        OK, MISSED, WRONG
    }

    data class Item(val time: Float, val status: Status): Serializable {
        override fun toString(): String {
            // Locale.US fixes the decimal separator as '.', which the toFloat call in parseItem
            // expects.
            return String.format(Locale.US,"%.3f%s%s", this.time, itemDataDelim, this.status)
        }
    }

    /**
     * Also true for an empty item list, since all holds when there are no items.
     */
    val isAnswerAccepted: Boolean get() = this.items.all { it.status == Status.OK }

    /**
     * Scans from the end for the first item that is not a MISSED item later than musicTime, and
     * keeps every item up to it, found by identity. Earlier misses stay. Example: 1.0 OK, 2.5
     * MISSED, 3.0 MISSED with musicTime 2.0 keeps only 1.0. If the list is empty or every item is
     * a late miss, items becomes empty.
     */
    fun truncate(musicTime: Float): UserAnswerReview {
        // drop trailing missed items that lie beyond the given music time
        val itemCut = this.items
            .takeIf { it.isNotEmpty() }
            ?.reversed()
            ?.let { reversedItems ->
                reversedItems.firstOrNull { !(it.time > musicTime && it.status == Status.MISSED) }
                    ?.let { lastKept ->
                        this.items.take(this.items.indexOfLast { it === lastKept } + 1)
                    }
            } ?: emptyList()

        return this.copy(items = itemCut)
    }

    override fun toString() =
        "${this.measureCount}$headerDelim${this.items.joinToString(separator = beatsDelim)}"

    companion object {

        private const val headerDelim = "@"
        private const val beatsDelim = ";"
        private const val itemDataDelim = "/"

        /**
         * Throws unless '/' splits the string into exactly two parts; a bad number or status name
         * also throws from toFloat or valueOf.
         */
        fun parseItem(itemStr: String): Item =
            itemStr.split(itemDataDelim)
                .takeIf { it.size == 2 }
                ?.let { itemStrParts -> Item(itemStrParts[0].toFloat(), Status.valueOf(itemStrParts[1])) }
                ?: throw IllegalArgumentException("Wrong item string: $itemStr")

        private val partsRegex =
            Regex("[$beatsDelim$headerDelim]")

        fun parse(str: String): UserAnswerReview {
            // "4@" yields a count with no items; an empty string leaves no parts, so first()
            // throws.
            val strParts: List<String> = str.split(partsRegex)
                .filter { part -> part.isNotBlank() }

            return UserAnswerReview(
                measureCount = strParts.first().toInt(),
                items = strParts.drop(1).map { parseItem(it) }
            )
        }
    }
}
