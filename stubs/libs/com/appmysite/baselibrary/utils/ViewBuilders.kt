// Stand-in for the maker's base library com.appmysite.baselibrary (not served): small view builders
// the stand-in views share; plain android.widget views, no styling.
package com.appmysite.baselibrary.utils

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal fun vertical(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

internal fun ViewGroup.addText(text: CharSequence?, onClick: (() -> Unit)? = null): TextView =
    TextView(context).also { tv ->
        tv.text = text ?: ""
        tv.setPadding(16, 8, 16, 8)
        onClick?.let { click -> tv.setOnClickListener { click() } }
        addView(tv)
    }

internal fun ViewGroup.addButton(text: CharSequence?, onClick: () -> Unit): Button =
    Button(context).also { b ->
        b.text = text ?: ""
        b.setOnClickListener { onClick() }
        addView(b)
    }

internal fun ViewGroup.addEdit(hint: CharSequence?, password: Boolean = false): EditText =
    EditText(context).also { e ->
        e.hint = hint ?: ""
        if (password) e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        addView(e)
    }

/** Hides the soft keyboard opened for this view's window. */
internal fun View.closeKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}
