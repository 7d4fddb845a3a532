/*
 * Full-screen FrameLayout base for popups: show() builds the subclass's content through
 * getContentView, makes that content swallow taps, can route a tap on it to
 * handleBackgroundCancel, and hands the popup to its PopupHost. dismiss() sends command 7 through
 * the UICommandListener at most once, asks the host to remove the popup, and then drops the host,
 * the listener and the content view. Subclasses send other commands through the sendCommand
 * overloads. These all lead to dispatchUiCommand, which drops a command with no error when no
 * listener is set.
 */
package com.qualavik.mylittlepet.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.appframework.util.GarbageViewManager;

public abstract class BasePopup extends FrameLayout {
    /**
     * Provides the Activity used to hide the keyboard and receives the add and remove requests;
     * dismiss sets it to null, and hideKeyboard checks for null while show does not.
     */
    protected PopupHost host;
    protected UICommandListener uiListener;
    protected View contentView;
    protected boolean attached;
    protected boolean dismissed;
    /**
     * Keeps the close command to one send even if dismiss runs more than once; show does not reset
     * it.
     */
    protected boolean closeSent;
    /**
     * Sent as arg1 of the close command; it stays 0 unless a subclass sets it.
     */
    protected int commandArg;
    /**
     * Read only when show builds the content, so changing it after show does not change the
     * current tap handler.
     */
    protected boolean cancellable = true;

    protected abstract View getContentView();

    public BasePopup(Context context, PopupHost parentView) {
        super(context);
        this.host = parentView;
    }

    // sent at most once per popup
    protected void sendCloseCommand() {
        if (!closeSent) {
            closeSent = true;
            // The popup itself is passed as obj, so the listener can tell which popup closed.
            sendCommand(7, this, commandArg);
        }
    }

    protected void sendCommand(int command) {
        dispatchUiCommand(command, null, 0, 0);
    }

    protected void sendCommand(int command, int arg1) {
        dispatchUiCommand(command, null, arg1, 0);
    }

    protected void sendCommand(int command, Object obj) {
        dispatchUiCommand(command, obj, 0, 0);
    }

    protected void sendCommand(int command, Object obj, int arg1) {
        dispatchUiCommand(command, obj, arg1, 0);
    }

    public void dismiss() {
        if (dismissed)
            return;

        // The close command goes out before uiListener is cleared below; otherwise
        // dispatchUiCommand would find no listener and drop it.
        sendCloseCommand();
        dismissed = true;

        // The host is told while it is still referenced; after the next lines the popup holds no
        // host or listener.
        host.dismissPopupView(this);

        host = null;
        uiListener = null;
        if (contentView != null) {
            // The content view goes to GarbageViewManager, and contentView is cleared.
            GarbageViewManager.INSTANCE.addGarbageView(contentView);
            contentView = null;
        }
    }

    /**
     * With a null listener the command is dropped with no error.
     */
    protected void dispatchUiCommand(int command, Object obj, int arg1, int arg2) {
        if (uiListener != null)
            uiListener.onUICommand(command, obj, arg1, arg2);
    }

    /**
     * Uses the window token of the focused view; if there is no host, no Activity or no focused
     * view, the keyboard is left as it is.
     */
    protected void hideKeyboard() {
        if (host == null)
            return;

        Activity activity = host.getActivity();
        if (activity == null)
            return;

        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    protected View inflateLayout(int layoutRes) {
        return ViewAnimationHelper.safeInflate(getContext(), layoutRes, null);
    }

    public void handleBackgroundCancel() {
        dismiss();
    }

    protected View inflateLayoutInGroup(int layoutRes, ViewGroup parent) {
        return ViewAnimationHelper.safeInflate(getContext(), layoutRes, parent);
    }

    public boolean isCancellable() {
        return cancellable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setUiCommandListener(UICommandListener uiListener) {
        this.uiListener = uiListener;
    }

    public void show() {
        // Runs first, while host is set, so the soft keyboard closes before the popup appears.
        hideKeyboard();
        dismissed = false;
        // Removing the previous content lets show run again without stacking a second copy.
        if (contentView != null)
            removeView(contentView);
        contentView = getContentView();
        // Clickable content consumes touches, so taps do not pass through to the views under the
        // popup.
        contentView.setClickable(true);
        // When cancellable is true, a tap that reaches the content root and not a clickable child
        // calls handleBackgroundCancel, which dismisses by default.
        if (cancellable) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackgroundCancel();
                }
            });
        }
        addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.addPopupView(this);
    }
}
