package com.qualavik.mylittlepet.ui.controls

/**
 * A tap on one text of a StringTickerView.
 */
fun interface OnClickTickerView {
    fun onClickTickerView(view: StringTickerView, text: String)
}
