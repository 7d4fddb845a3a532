/*
 * A linear layout that tells a listener when it becomes ready, meaning both attached to a window
 * and visible, and when it stops being ready. The attach, detach and visibility callbacks each
 * update their own flag and then run one shared check.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class OnReadyLinearLayout : LinearLayout {
    var isLayoutAttached = false
    var isLayoutVisible = false
    var isLayoutReady = false
    var listener : OnLayoutReadyChangedListener? = null

    constructor(context : Context) : super(context)
    constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isLayoutAttached = true
        checkLayoutReadyChange()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isLayoutAttached = false
        checkLayoutReadyChange()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Android also calls this when an ancestor's visibility changes, and the flag follows
        // whatever visibility value is passed in.
        if (visibility == View.VISIBLE) {
            isLayoutVisible = true
            checkLayoutReadyChange()
        } else {
            isLayoutVisible = false
            checkLayoutReadyChange()
        }
    }

    private fun checkLayoutReadyChange() {
        // The listener fires only on transitions, so repeated events that leave readiness
        // unchanged send nothing.
        if (isLayoutReady) {
            if (!isLayoutAttached || !isLayoutVisible) {
                isLayoutReady = false
                listener?.onLayoutReadyChanged(false)
            }
        } else {
            if (isLayoutAttached && isLayoutVisible) {
                isLayoutReady = true
                listener?.onLayoutReadyChanged(true)
            }
        }
    }
}
