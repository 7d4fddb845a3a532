package com.qualavik.mylittlepet.ui.controls

/**
 * A tap on a SlideMenuView cell.
 */
fun interface OnClickCell {
    fun onClickCell(view: SlideMenuView)
}
