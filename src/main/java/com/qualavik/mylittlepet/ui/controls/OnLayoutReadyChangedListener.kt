package com.qualavik.mylittlepet.ui.controls

/**
 * An OnReadyLinearLayout became ready (attached and visible) or stopped being ready.
 */
fun interface OnLayoutReadyChangedListener {
    fun onLayoutReadyChanged(isReady: Boolean)
}
