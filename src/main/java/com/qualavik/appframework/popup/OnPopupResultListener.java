/*
 * Callback passed the DialogPopupView whose result is being reported.
 */
package com.qualavik.appframework.popup;

public interface OnPopupResultListener {
    void onPopupResult(DialogPopupView dialogPopupView);
}
