package com.qualavik.mylittlepet.ui.controls

/**
 * A SlideMenuView cell's menu opened (any of it showing) or closed.
 */
fun interface OnSlideCell {
    fun onSlideCell(view: SlideMenuView, opened: Boolean)
}
