/*
 * Callback delivering one String result from an edit dialog popup.
 */
package com.qualavik.appframework.popup;

public interface OnEditDialogPopupResult {
    void onEditDialogPopupResult(String str);
}
