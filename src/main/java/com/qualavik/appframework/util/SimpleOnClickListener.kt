package com.qualavik.appframework.util

import android.os.SystemClock
import android.view.View

/**
 * View Click Listener for prevent too quick double clicking in a short time.
 * (Clicks arriving within 500 ms of the last accepted click are ignored)
 */

abstract class SimpleOnClickListener : View.OnClickListener {
    /**
     * Starting at 0 lets the first click through.
     */
    private var lastClickTime:Long = 0

    override fun onClick(view: View) {
        val current = SystemClock.elapsedRealtime()
        // Rejected clicks leave lastClickTime unchanged, so the window always counts from the last
        // accepted click.
        if (current - lastClickTime < 500L) return    // Msec
        lastClickTime = current
        handleOnClick(view)
    }
    protected abstract fun handleOnClick(view: View)
}
