// Stand-in for androidx.viewbinding (ViewBinding, ViewBindings): the view binding runtime that the
// committed binding classes in ru.dorvatra.rhythmerr.databinding are written against.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

interface ViewBinding {
    val root: View
}

object ViewBindings {
    /** Finds a view with [id] among the descendants of [rootView], not counting the root itself. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
