/*
 * Supplies empty beforeTextChanged and onTextChanged so subclasses implement only
 * afterTextChanged, optionally keeping the EditText they watch.
 */
package com.qualavik.appframework.util

import android.text.TextWatcher
import android.widget.EditText

abstract class SimpleTextWatcher(protected val edit: EditText? = null):
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
    {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
    {
    }
}
