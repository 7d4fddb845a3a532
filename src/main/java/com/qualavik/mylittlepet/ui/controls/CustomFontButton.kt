package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.qualavik.mylittlepet.R

/**
 * A button whose font comes from the app assets, named by the fontName attribute as in
 * CustomFontTextView; a font that can't be loaded leaves the default typeface.
 */
class CustomFontButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        if (attrs == null) return
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView)
        val fontName = a.getString(R.styleable.CustomFontTextView_fontName)
        a.recycle()
        if (fontName == null || isInEditMode) return
        try {
            typeface = CustomFontTextView.getTypeface(context, fontName)
        } catch (e: RuntimeException) {
            // missing or unreadable font asset
        }
    }
}
