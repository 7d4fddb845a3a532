package com.qualavik.mylittlepet.ui.popups

/**
 * Receives the trimmed pet name entered in RegisterDialogPopupView.
 */
fun interface OnRegisterReady {
    fun onRegisterReady(name: String)
}
