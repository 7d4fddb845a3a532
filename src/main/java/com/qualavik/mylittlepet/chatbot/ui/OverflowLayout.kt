/*
 * Lays children out left to right and wraps them onto a new line when the next child would pass
 * the inner width, like words in a paragraph. onMeasure measures every child, records each line's
 * width and height in lineSizes and totals the height. onLayout must run after it, because it
 * reads those sizes back to place the children. Each line can optionally be centred horizontally,
 * and each child vertically within its line. With isHideOverflow, children whose bottom passes the
 * bottom padding edge are made invisible.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class OverflowLayout : ViewGroup {
    var isHideOverflow : Boolean = false
    var isHCenter : Boolean = false
    var isVCenter : Boolean = false
    /**
     * Gap in pixels between lines; changing it or itemSpan requests a new layout.
     */
    var lineSpan: Int = 0
        set(value) {
            field = value
            requestLayout()
        }
    var itemSpan: Int = 0
        set(value) {
            field = value
            requestLayout()
        }
    /**
     * Filled by onMeasure with one entry per line, in line order; onLayout relies on it.
     */
    var lineSizes: ArrayList<LineSize> = ArrayList()

    inner class LineSize(var width: Int, var height: Int)

    constructor(context: Context) : super(context) {
        initVariables()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initVariables()
    }

    private fun initVariables() {
        // Both gaps default to 10 dp converted to pixels, for example 30 px at density 3.
        lineSpan = (10 * context.resources.displayMetrics.density).toInt()
        itemSpan = (10 * context.resources.displayMetrics.density).toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // With no recorded lines, there is nothing measured to place.
        if (lineSizes.size == 0) return

        val padding_start = paddingLeft
        val padding_top = paddingTop
        val padding_end = paddingRight
        val padding_bottom = paddingBottom

        val height: Int = b - t
        val width: Int = r - l - padding_start - padding_end
        val count: Int = childCount
        var startX = 0
        var startY = 0 + padding_top

        var idx = 0
        var size = lineSizes[idx]

        for (i in 0 until count) {
            val view = getChildAt(i)
            val w: Int = view.measuredWidth
            val h: Int = view.measuredHeight
            // The item gap is added only between children, never before the first child on a line.
            if (startX > 0) startX += itemSpan

            // move to the next line when the child does not fit
            if (startX + w > width) {
                startY += size.height + lineSpan
                idx++
                if (idx < lineSizes.size) size = lineSizes[idx]
                startX = 0
            }

            var cx = 0
            // Centres the whole line: a 90 px line in a 100 px inner width gives cx = 5.
            if ( isHCenter ) cx = (width - size.width)/2

            val bottom: Int
            if (isVCenter) {
                val dy = (size.height - h) / 2
                bottom = startY + dy + h
                view.layout(padding_start + cx + startX, startY + dy, padding_start + cx + startX + w, bottom)
            } else {
                bottom = startY + h
                view.layout(padding_start + cx + startX, startY, padding_start + cx + startX + w, bottom)
            }

            if (isHideOverflow) {
                // Visibility is set in both directions, so children that fit again after a resize
                // become visible.
                if (bottom > height - padding_bottom)
                    view.visibility = View.INVISIBLE
                else
                    view.visibility = View.VISIBLE
            }
            startX += w
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        lineSizes.clear()

        val padding_start = paddingLeft
        val padding_top = paddingTop
        val padding_end = paddingRight
        val padding_bottom = paddingBottom

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var height = 0 + padding_top + padding_bottom
        val width = widthSize - padding_start - padding_end
        val count = childCount

        var tmpW = 0
        var maxH = 0
        var w = 0
        var h = 0
        for (i in 0 until count) {
            val view = getChildAt(i)
            val lp = view.layoutParams
            w = lp.width
            h = lp.height
            // Each child may be as tall as its layout height but no taller.
            val measure_h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)

            if (w == LayoutParams.WRAP_CONTENT) {
                val measure_w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                view.measure(measure_w, measure_h)
                w = view.measuredWidth
                h = view.measuredHeight
            } else if (w == LayoutParams.MATCH_PARENT) {
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), measure_h)
                w = width
                h = view.measuredHeight
            } else {
                view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), measure_h)
                h = view.measuredHeight
            }

            if (tmpW > 0) tmpW += itemSpan
            tmpW += w
            // Example: with an inner width of 100, itemSpan 10 and child widths 40, 40, 30, tmpW
            // runs 40, then 90, then 130, which overflows. A line of width 130 - 30 - 10 = 90 is
            // stored, and the 30 px child starts the next line.
            if (tmpW > width) {
                if (lineSizes.size > 0) height += lineSpan
                height += maxH
                lineSizes.add(LineSize(tmpW - w - itemSpan, maxH))

                maxH = h
                tmpW = w
            } else if (maxH < h) maxH = h
        }
        // The last line is stored here, because the loop stores a line only when a later child
        // overflows it.
        if (tmpW > 0) {
            if (lineSizes.size > 0) height += lineSpan
            height += maxH
            lineSizes.add(LineSize(tmpW, maxH))
        }

        // An exact height from the parent is kept as is. Otherwise the content height is used,
        // capped at the given size only when overflow is hidden.
        if ( heightMode != MeasureSpec.EXACTLY ) {
            if ( isHideOverflow )
                heightSize = height.coerceAtMost(heightSize)
            else
                heightSize = height
        }

        setMeasuredDimension(widthSize, heightSize)
    }
}
