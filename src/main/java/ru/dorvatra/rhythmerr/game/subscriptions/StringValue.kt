/*
 * Text given directly or as an Android string resource id, Serializable as channel payloads must
 * be.
 */
package ru.dorvatra.rhythmerr.game.subscriptions

import android.content.Context
import java.io.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

sealed class StringValue : Serializable {
    data class ByValue(override val value: String) : StringValue()
    data class ByResId(val resId: Int) : StringValue(), KoinComponent {
        /**
         * Looked up through Koin's Context on first read, then cached.
         */
        override val value: String by lazy {
            get<Context>().getString(resId) ?: resId.toString()
        }
    }

    abstract val value : String

    companion object {
        val empty = ByValue("")
    }
}
