// Stands in for Anko's layout DSL (org.jetbrains.anko: AnkoContext, AnkoComponent, _LinearLayout,
// _RelativeLayout, _RadioGroup, linearLayout, textView, ...), which no registry serves. Each
// builder makes a real android.widget view, runs its init block on it and then adds it to the
// ViewManager it is called on: a ViewGroup, or an AnkoContext, which keeps it as its root view.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

/** Holds the one root view built on it, which has no parent. */
class AnkoContext<T>(val ctx: Context, val owner: T) : ViewManager {
    /**
     * Null until a view is added and again after removeView takes it, unlike Anko, whose view
     * getter throws IllegalStateException when none is set.
     */
    var view: View? = null
        private set

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        // A second root view throws AnkoException in this stub, where Anko throws
        // IllegalStateException.
        if (this.view != null) {
            throw AnkoException("$this already holds a root view")
        }
        this.view = view
    }

    /**
     * This method and removeView act in this stub, where Anko throws UnsupportedOperationException
     * for both: here the params are set on the view, and removeView drops the root view only when
     * it is that view.
     */
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (view === this.view) {
            this.view = null
        }
    }

    companion object {
        fun create(ctx: Context?): AnkoContext<Context> =
            (ctx ?: throw AnkoException("No context to build views in")).let { AnkoContext(it, it) }
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T =
        apply { layoutParams = LinearLayout.LayoutParams(width, height).apply(init) }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T =
        apply { layoutParams = RelativeLayout.LayoutParams(width, height).apply(init) }
}

open class _RadioGroup(ctx: Context) : RadioGroup(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RadioGroup.LayoutParams.() -> Unit = {}): T =
        apply { layoutParams = RadioGroup.LayoutParams(width, height).apply(init) }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T =
        apply { layoutParams = FrameLayout.LayoutParams(width, height).apply(init) }
}

private val ViewManager.viewContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw AnkoException("Cannot build views in $this")
    }

private fun <V : View> ViewManager.add(view: V, init: V.() -> Unit): V {
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, view.layoutParams)
    return view
}

fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): _RelativeLayout =
    _RelativeLayout(this).apply(init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit) = add(_RelativeLayout(viewContext), init)

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit) = add(_LinearLayout(viewContext), init)

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit) =
    add(_LinearLayout(viewContext).apply { orientation = LinearLayout.VERTICAL }, init)

fun ViewManager.frameLayout(init: FrameLayout.() -> Unit) = add(FrameLayout(viewContext), init)

fun ViewManager.scrollView(init: _ScrollView.() -> Unit) = add(_ScrollView(viewContext), init)

fun ViewManager.radioGroup(init: _RadioGroup.() -> Unit) = add(_RadioGroup(viewContext), init)

fun ViewManager.radioButton(init: RadioButton.() -> Unit) = add(RadioButton(viewContext), init)

fun ViewManager.textView(init: TextView.() -> Unit) = add(TextView(viewContext), init)

fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}) =
    add(TextView(viewContext).apply { setText(text) }, init)

fun ViewManager.editText(init: EditText.() -> Unit) = add(EditText(viewContext), init)

fun ViewManager.editText(text: Int, init: EditText.() -> Unit) =
    add(EditText(viewContext).apply { setText(text) }, init)

fun ViewManager.button(text: Int, init: Button.() -> Unit) =
    add(Button(viewContext).apply { setText(text) }, init)

fun ViewManager.imageButton(init: ImageButton.() -> Unit) = add(ImageButton(viewContext), init)

fun ViewManager.numberPicker(init: NumberPicker.() -> Unit) = add(NumberPicker(viewContext), init)

fun ViewManager.webView(init: WebView.() -> Unit = {}) = add(WebView(viewContext), init)
