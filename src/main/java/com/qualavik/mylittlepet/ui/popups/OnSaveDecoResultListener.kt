package com.qualavik.mylittlepet.ui.popups

/**
 * Receives the answer of ConfirmSaveDecoPopupView: OK or not, and the state of its checkbox.
 */
fun interface OnSaveDecoResultListener {
    fun onSaveDecoResult(isOK: Boolean, checked: Boolean)
}
