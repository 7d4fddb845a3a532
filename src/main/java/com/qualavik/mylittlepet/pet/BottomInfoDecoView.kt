/*
 * Shows a non-interactive text label, inflated from view_in_date, centered under the control at
 * offsetY below its bottom. Changing text after initControls updates the TextView, remeasures it
 * and repositions the view. The repositioning uses the last background size stored by
 * calcDecoViewBounds.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.widget.TextView

import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R

class BottomInfoDecoView: BaseDecoView {
    var ptSize: Point? = null
    var tvText: TextView? = null    // 남은 시간을 표시하는 view
    var text = ""
        set(value) {
            if (field == value) return
            field = value
            // Before initControls tvText is null, so only the field is stored, as happens in the
            // constructor. initControls then applies it.
            tvText?.let {
                it.text = value
                ptSize = DisplayUtil.getViewSize(contentView!!)
                // If calcDecoViewBounds has not run yet, the stored background size is still 0.
                updatePosition(lastBGWidth, lastBGHeight)
            }
        }
    var offsetY: Int = getDp2px(5f)

    var lastBGWidth = 0
    var lastBGHeight = 0

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, text: String): super(context, isDesktopMode, decoControl) {
        this.text = text
    }

    /**
     * Always false, so the label never reports itself clickable even though show checks
     * isTouchable first.
     */
    override fun isClickable(): Boolean {
        return false
    }

    override fun isTouchable(): Boolean {
        return false
    }

    override fun getDecoViewType(): DecoViewType {
        return DecoViewType.InDate
    }

    override fun calcDecoViewBounds(bgWidth: Int, bgHeight: Int): Rect {
        lastBGWidth = bgWidth
        lastBGHeight = bgHeight
        val control = decoControl!!
        val rcControl = control.getDecoControlBounds()
        // Example: control centerX 200 and label width 80 give x = 160.
        val x = rcControl.centerX() - ptSize!!.x / 2
        val y = rcControl.bottom + offsetY
        bounds.set(x, y, x + ptSize!!.x, y + ptSize!!.y)
        return bounds
    }

    override fun initControls(): Boolean {
        val view = safeInflate(R.layout.view_in_date)

        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(view, lp)

        // initControls assumes the layout contains text_remain_time.
        tvText = view.findViewById<TextView>(R.id.text_remain_time)
        tvText!!.text = text

        // Measured here so that calcDecoViewBounds and onMeasure have a size.
        ptSize = DisplayUtil.getViewSize(view)
        this.contentView = view
        return true
    }

    override fun finalizeControls() {
        super.finalizeControls()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // ptSize is dereferenced without a fallback, so measuring must follow initControls.
        setMeasuredDimension(ptSize!!.x, ptSize!!.y)
    }
}
