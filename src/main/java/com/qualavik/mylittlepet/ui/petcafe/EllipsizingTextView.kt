/*
 * Shows text cut to a line limit, ending in an ellipsis and a "more" label, and hides the
 * platform's own ellipsizing. The line limit comes from maxLines, or, when no limit is set, from
 * how many whole lines fit in the view's height. setText, setMaxLines and any size or padding
 * change only mark the result stale. The next onDraw then rebuilds the shown text from the stored
 * full text, measuring it with StaticLayout instances that share the view's paint, inner width and
 * line spacing. Listeners hear about it only when the ellipsized state flips.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.Spanned
import android.text.SpannedString
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R

/**
 * TextView that cuts its text to the visible lines and appends an ellipsis with a "more" label.
 */
open class EllipsizingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle) {
    /**
     * Interface for listeners that will be called when the text this view is
     * showing has been ellipsized, or it has been unellipsized;
     */
    interface EllipsizeListener {
        fun ellipsizeStateChanged(ellipsized: Boolean)
    }

    /**
     * Notified in add order, and only from resetText when the ellipsized state changes.
     */
    private val ellipsizeListeners = ArrayList<EllipsizeListener>()
    private var isEllipsized = false
    /**
     * Set by anything that can change wrapping or the line limit; onDraw clears it by rebuilding
     * the text.
     */
    private var isStale = false
    /**
     * True only while resetText assigns the truncated text, so setText does not treat that text as
     * a new source.
     */
    private var programmaticChange = false
    /**
     * The untruncated source that every rebuild starts from; the shown text may be a cut-down
     * copy.
     */
    private var fullText: Spanned? = null
    private var maxLines = 0
    private var lineSpacingMult = 1.0f
    private var lineAdditionalVerticalPadding = 0.0f

    init {
        // Calls the super method directly, because this class's own setEllipsize override does
        // nothing.
        super.setEllipsize(null)
        val types = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxLines))
        setMaxLines(types.getInt(0, Int.MAX_VALUE))
        types.recycle()
    }

    fun isEllipsized(): Boolean {
        return isEllipsized
    }

    fun addEllipsizeListener(listener: EllipsizeListener) {
        ellipsizeListeners.add(listener)
    }

    fun removeEllipsizeListener(listener: EllipsizeListener) {
        ellipsizeListeners.remove(listener)
    }

    override fun setMaxLines(maxlines: Int) {
        super.setMaxLines(maxlines)
        // Kept locally so getMaxLines and the rebuild read the value set here; Int.MAX_VALUE means
        // "fill the height".
        maxLines = maxlines
        isStale = true
    }

    override fun getMaxLines(): Int {
        return maxLines
    }

    /**
     * The ellipsize function has been removed to allow the ellipsizing done by this class
     */
    override fun setEllipsize(where: TextUtils.TruncateAt) {}

    /**
     * True when no line limit is set, so the visible line count must come from the view height.
     */
    private fun ellipsizingLastFullyVisibleLine(): Boolean {
        return maxLines == Int.MAX_VALUE
    }

    override fun setLineSpacing(add: Float, mult: Float) {
        // Stored so the working layouts wrap with the same spacing as the real view.
        lineAdditionalVerticalPadding = add
        lineSpacingMult = mult
        super.setLineSpacing(add, mult)
    }

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        // Only outside calls replace fullText; resetText's own assignment passes through without
        // overwriting it.
        if (!programmaticChange) {
            fullText = if (text is Spanned) text else SpannedString(text)
            isStale = true
        }
        super.setText(text, type)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Width always changes wrapping, while height matters only when the limit comes from the
        // height.
        if (w != oldw || ellipsizingLastFullyVisibleLine()) isStale = true
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        if (ellipsizingLastFullyVisibleLine()) isStale = true
    }

    override fun onDraw(canvas: Canvas) {
        if (isStale) {
            try {
                resetText()
            } catch (t: Throwable) {
                isStale = false
                super.setText("")
            }

        }
        super.onDraw(canvas)
    }

    private fun resetText() {
        val maxLines = getLinesCount()
        var workingText = fullText
        var ellipsized = false
        val layout = createWorkingLayout(workingText!!)
        if (maxLines != 0 && layout.lineCount > maxLines) {
            // The cut keeps spans, because subSequence of a Spanned returns a Spanned.
            var visibleText = fullText!!.subSequence(0, layout.getLineEnd(maxLines - 1)) as Spanned
            // Example: "the quick brown fox" plus the ellipsis takes one line too many, so the
            // text shrinks to "the quick brown", then "the quick", until the text with the
            // ellipsis fits.
            while (true) {
                val newEllipses = TextUtils.concat(visibleText, ELLIPSIS) as Spanned
                if (createWorkingLayout(newEllipses).lineCount <= maxLines) break

                val str = visibleText.toString()
                val lastSpace = str.lastIndexOf(' ')
                var lastBreak = str.lastIndexOf('\n')
                // Cuts at whichever comes later, the last space or the last newline; the break
                // character itself is dropped.
                if (lastBreak <= lastSpace) lastBreak = lastSpace
                if (lastBreak == -1) {
                    // no word boundary left, so drop the last character
                    lastBreak = str.length - 1
                    // Stops with a single character left, even if that character plus the ellipsis
                    // still overflows.
                    if (lastBreak < 1) break
                }

                visibleText = visibleText.subSequence(0, lastBreak) as Spanned
            }

            // Measured with the plain ELLIPSIS but shown with ELLIPSIS_LONG, which holds the same
            // characters wrapped in a colour tag.
            workingText = TextUtils.concat(visibleText, ELLIPSIS_LONG) as Spanned

            ellipsized = true
        }

        // Skips the assignment when nothing changed, which avoids another layout pass.
        if (workingText != text) {
            programmaticChange = true
            try {
                text = workingText
            } finally {
                programmaticChange = false
            }
        }

        isStale = false

        // Listeners run after the new text is set and isStale is cleared.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized
            for (listener in ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized)
            }
        }
    }

    private fun getLinesCount(): Int {
        // A result of -1 from the height calculation becomes 1, so at least one line is kept.
        return if (ellipsizingLastFullyVisibleLine()) {
            val fullyVisibleLinesCount = getFullyVisibleLinesCount()
            if (fullyVisibleLinesCount == -1) {
                1
            } else {
                fullyVisibleLinesCount
            }
        } else {
            maxLines
        }
    }

    private fun getFullyVisibleLinesCount(): Int {
        val layout = createWorkingLayout(SpannedString(""))
        val visibleHeight = height - paddingTop - paddingBottom

        // Example: height 100 with 10 px top and bottom padding and a line bottom of 20 gives 80 /
        // 20 = 4 lines.
        return visibleHeight / layout.getLineBottom(0)
    }

    private fun createWorkingLayout(workingText: Spanned): Layout {
        // Wraps at the inner width, meaning the view width minus the horizontal padding, so the
        // result matches the drawn text.
        return StaticLayout(workingText, paint,
                width - paddingLeft - paddingRight,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMult,
                lineAdditionalVerticalPadding, false)
    }

    companion object {
        /**
         * Built on each access from the string resource and parsed as HTML, so the label follows
         * the current resources.
         */
        private val ELLIPSIS_LONG: Spanned
            get() = ("\u2026 <FONT color='#999999'>" + AppInstance.getString(R.string.petcafe_ui_more) + "</FONT>").toHtml
        private val ELLIPSIS: Spanned
            get() = ("\u2026 " + AppInstance.getString(R.string.petcafe_ui_more)).toHtml
    }
}
