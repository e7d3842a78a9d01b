// Stands in for Anko's view property helpers (org.jetbrains.anko: textResource, padding, margin,
// below, matchParent, ...), which no registry serves. The resource properties can only be set.
package org.jetbrains.anko

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

private fun writeOnly(name: String): Nothing = throw AnkoException("'$name' can only be set")

var TextView.textResource: Int
    get() = writeOnly("textResource")
    set(value) = setText(value)

/** Takes a colour or a colour state list resource. */
var TextView.textColorResource: Int
    get() = writeOnly("textColorResource")
    set(value) = setTextColor(context.getColorStateList(value))

var TextView.textSizeDimen: Int
    get() = writeOnly("textSizeDimen")
    set(value) = setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(value))

/** A style resource applied as the text appearance. */
var TextView.textAppearance: Int
    get() = writeOnly("textAppearance")
    set(value) = setTextAppearance(value)

var View.backgroundResource: Int
    get() = writeOnly("backgroundResource")
    set(value) = setBackgroundResource(value)

var View.backgroundColorResource: Int
    get() = writeOnly("backgroundColorResource")
    set(value) = setBackgroundColor(context.getColor(value))

/** The same padding on all four sides. */
var View.padding: Int
    get() = writeOnly("padding")
    set(value) = setPadding(value, value, value, value)

/** The same margin on all four sides. */
var ViewGroup.MarginLayoutParams.margin: Int
    get() = writeOnly("margin")
    set(value) = setMargins(value, value, value, value)

/** The same margin on the left and right sides. */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = writeOnly("horizontalMargin")
    set(value) {
        leftMargin = value
        rightMargin = value
    }

/** Places the view below [view], which must have an id. */
fun RelativeLayout.LayoutParams.below(view: View) {
    if (view.id == View.NO_ID) {
        throw AnkoException("Id is not set for $view")
    }
    addRule(RelativeLayout.BELOW, view.id)
}

fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)

fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
