/*
 * A confirmation popup for saving a decoration, with a checkbox for notifying friends. It reports
 * exactly once through SaveDecoListener, passing whether OK was pressed and the checkbox state,
 * and then dismisses. The dismiss override sends any close without a result through
 * setResult(false), so every way of closing reports a result.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;

public class SaveDecoPopup extends BasePopup implements View.OnClickListener {
    boolean resultSent;
    public interface SaveDecoListener {
        public void onSaveDecoResult(boolean isOk, boolean checkFriendNoti);
    }
    SaveDecoListener listener;
    String message;
    boolean checkboxEnabled;
    boolean mainRoomOption;

    public SaveDecoPopup(Context context, PopupHost parent, boolean doCheck, boolean mainRoomOption, String message, SaveDecoListener listener) {
        super(context, parent);

        this.listener = listener;
        this.message = message;
        this.checkboxEnabled = doCheck;
        this.mainRoomOption = mainRoomOption;

        AppState.getInstance().trackScreenView("꾸미기 Confirm");
    }

    @Override
    public void dismiss() {
        if (dismissed) return;

        // The first dismiss without a result becomes setResult(false). That sets resultSent and
        // calls dismiss again, which then reaches super.dismiss.
        if (!resultSent) {
            setResult(false);
        } else {
            super.dismiss();
        }
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_confirm_save_deco);

        contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        ((TextView)contentView.findViewById(R.id.text_message)).setText(message);

        Context context = getContext();
        CheckBox checkbox = (AppCompatCheckBox)contentView.findViewById(R.id.checkbox);
        // The checkbox wording changes when the main-room option is set.
        String title = context.getString(mainRoomOption ? R.string.myroom_ui_check_noti_friends_with_mainroom : R.string.myroom_ui_check_noti_friends);
        checkbox.setText(title);
        // A disabled checkbox is still read in setResult, so its checked state is reported either
        // way.
        checkbox.setEnabled(checkboxEnabled);

        return contentView;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_ok:
                setResult(true);
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    void setResult(boolean okCancel) {
        // Guards against a second report when OK and dismiss both fire.
        if (resultSent) return;
        resultSent = true;

        if (listener != null) {
            CheckBox check = (CheckBox) contentView.findViewById(R.id.checkbox);

            boolean checkFriendNoti = check.isChecked();
            listener.onSaveDecoResult(okCancel, checkFriendNoti);
            // The listener is dropped after its single callback, so it is never notified again.
            listener = null;
        }

        dismiss();
    }
}
