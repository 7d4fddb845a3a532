/*
 * Both constructors hand straight to ViewPager; only touch interception is changed.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that swallows the IllegalArgumentException thrown while intercepting touch events.
 */
class HackyViewPager: ViewPager {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            when (ev.action) {
                else -> super.onInterceptTouchEvent(ev)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // Returning false means the pager does not claim this gesture, so the event stays with
            // the child views.
            false
        }
    }
}
