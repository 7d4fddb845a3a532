/*
 * Keeps the open popups of an activity as a list in opening order, with the newest at the end.
 * Each popup is added full-screen over the activity content. Cancelling, dismissing and the
 * cancellable check all act on the last entry, as on a stack; subclasses supply the activity.
 */
package com.qualavik.mylittlepet.popup;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.ui.common.LoadingDialog;
import com.qualavik.appframework.util.GarbageViewManager;

import java.util.ArrayList;

public abstract class PopupViewManager implements PopupHost {
    protected ArrayList<BasePopup> popupViews = new ArrayList<>();

    @Override
    abstract public Activity getActivity();

    public PopupViewManager() {
    }

    @Override
    public void addPopupView(BasePopup popupView) {
        // Each popup covers the whole content area and takes system window insets into account.
        popupView.setFitsSystemWindows(true);
        getActivity().addContentView(popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popupViews.add(popupView);
    }

    @Override
    public void dismissAllPopupView() {
        // Cancels from the newest popup to the oldest. Any throwable is swallowed, so one failing
        // popup does not stop the rest, and the list is cleared in every case.
        for (int i=popupViews.size()-1; i>=0; i--) {
            try {
                popupViews.get(i).handleBackgroundCancel();
            } catch (Throwable t) {}
        }

        popupViews.clear();
    }

    @Override
    public void dismissPopupView(BasePopup popupView) {
        // Removing the view is handed to GarbageViewManager. Only the list entry is dropped here.
        GarbageViewManager.INSTANCE.addGarbageView(popupView);
        popupViews.remove(popupView);
    }

    @Override
    public BasePopup getLoadingPopupView() {
        BasePopup result = null;
        for (BasePopup popupView : popupViews) {
            // Returns the first LoadingDialog in opening order, or null if none is open.
            if (popupView instanceof LoadingDialog) {
                result = popupView;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean dismissTopPopupView() {
        int cnt = popupViews.size();
        if (cnt == 0) return false;

        BasePopup popupView = popupViews.get(cnt-1);
        // Only asks the top popup to cancel and does not remove it here. Returns true even when
        // the popup ignores the request, as DownloadResPopup does.
        popupView.handleBackgroundCancel();

        return true;
    }

    @Override
    public boolean hasPopupView() {
        return (popupViews.size() > 0);
    }

    /**
     * Returns false with no popups; otherwise the answer is up to the top popup.
     */
    public boolean isCancellable() {
        int cnt = popupViews.size();
        if (cnt == 0) return false;

        BasePopup popupView = popupViews.get(cnt-1);
        return popupView.isCancellable();
    }
}
