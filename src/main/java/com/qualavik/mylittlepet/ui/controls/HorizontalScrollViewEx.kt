/*
 * A horizontal scroll view that reports its own size changes to an optional listener and stops
 * touch interception from throwing. Layout calls onSizeChanged, which forwards the new and old
 * dimensions only when they differ.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class HorizontalScrollViewEx : HorizontalScrollView {
    var onViewSizeListener: OnViewSizeChangedListener? = null
    interface OnViewSizeChangedListener {
        fun onViewSizeChanged(view: HorizontalScrollViewEx, w: Int, h: Int, oldw: Int, oldh: Int)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Exceptions thrown during touch interception are swallowed
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: Throwable) {
            // Returning false leaves the gesture with the child views, so a failed interception
            // never makes this view take the touch.
            false
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldw != w || oldh != h) {
            onViewSizeListener?.onViewSizeChanged(this, w, h, oldw, oldh)
        }
    }
}
