/*
 * Callbacks from OverlayPopupDialog: either a cancel or the clicked view's id.
 */
package com.qualavik.mylittlepet.ui.controls

interface OverlayPopupDialogEvent {
    fun onCancelPetPopupMenu()
    fun onPetPoupMenuAction(buttonId: Int)
}
