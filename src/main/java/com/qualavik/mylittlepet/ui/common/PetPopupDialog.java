/*
 * Base for full-screen translucent menu popups; subclasses supply the content in
 * createContentView, which is rebuilt on every show. A click on a content view reports that view's
 * id to a PetPopupListener as the menu action. A click on the popup_bg view, or a dismissal with
 * no action taken, reports a cancel instead. show restores the listener and clears the action
 * state each time, and onDismiss clears the listener again.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;

public abstract class PetPopupDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener  {
    public interface PetPopupListener {
        void onPetPoupMenuAction(int action);
        void onCancelPetPopupMenu();
    }

    /**
     * Id of the clicked view, or 0 when no action is pending.
     */
    protected int menuAction;
    protected boolean actionTaken;
    protected View contentView;

    // 팝업 사용자의 임의 정보
    protected int tag;
    protected Object data;

    protected PetPopupListener menuListener;
    /**
     * Kept so show can restore menuListener after onDismiss has nulled it.
     */
    private final PetPopupListener ownerListener;

    protected abstract View createContentView();

    public PetPopupDialog(Context context, PetPopupListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);        // 화면전체.

        menuListener = listener;
        ownerListener = listener;
        setOnDismissListener(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setType(ViewAnimationHelper.getAlertFlag());
    }

    protected void notifyActionAndDismiss() {
        // A zero action skips the listener, as after a background click.
        if (menuAction != 0)
            menuListener.onPetPoupMenuAction(menuAction);
        menuAction = 0;

        dismiss();
    }

    protected View inflate(int layoutId, ViewGroup parent) {
        return ViewAnimationHelper.safeInflate(getContext(), layoutId, parent);
    }

    public Object getData() {
        return data;
    }
    public int getTag() {
        return tag;
    }

    //
    // inherited methods
    //
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any clicked view other than popup_bg that routes its clicks here counts as a menu
        // choice, and its id becomes the action.
        if (id != R.id.popup_bg) {
            actionTaken = true;
            menuAction = id;
        }
        else {
            // Removes the background's listener so further taps during dismissal are not handled.
            v.setOnClickListener(null);
            menuAction = 0;        // cancel
        }

        notifyActionAndDismiss();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detached so this runs only once. The cancel callback fires only when no action was
        // taken, and the listener is cleared afterwards so nothing fires again until the next show.
        setOnDismissListener(null);

        if (!actionTaken) {
            if (menuListener != null)
                menuListener.onCancelPetPopupMenu();
        }

        menuListener = null;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public void show() {
        menuListener = ownerListener;
        actionTaken = false;
        menuAction = 0;
        setOnDismissListener(this);

        // Content is recreated on each show, so a subclass builds fresh views rather than reusing
        // those from an earlier showing.
        contentView = createContentView();
        setContentView(contentView);

        super.show();
    }
}
