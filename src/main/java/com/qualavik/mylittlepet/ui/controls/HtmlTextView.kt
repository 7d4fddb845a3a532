/*
 * A text view that takes its starting text from a custom XML attribute and shows it through the
 * toHtml conversion. Every constructor goes through init, which reads the first attribute of the
 * HtmlTextView styleable, turns newlines into break tags and sets the converted text.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R

class HtmlTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context) : super(context) {
        init(null)
    }

    private fun init(attrs : AttributeSet?) {
        var html : String? = null
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HtmlTextView)
            var str = typedArray.getString(0)
            // HTML collapses plain newlines, so each one becomes an explicit break tag to keep the
            // line breaks.
            html = str?.replace("\n", "<BR/>")
            typedArray.recycle()
        }

        if (html != null) {
            text = html.toHtml
        }
    }
}
