/*
 * Contract for the container that shows BasePopup views, supplies their Activity, and removes them
 * when asked.
 */
package com.qualavik.mylittlepet.popup;

import android.app.Activity;

public interface PopupHost {
    boolean hasPopupView();

    boolean dismissTopPopupView();
    BasePopup getLoadingPopupView();

    void dismissAllPopupView();
    void addPopupView(BasePopup popup);
    void dismissPopupView(BasePopup popup);

    Activity getActivity();
}
