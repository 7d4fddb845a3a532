/*
 * A popup with a member-id field and a message field. The add button stays disabled until the id
 * holds non-blank text. Pressing add hides the keyboard and sends the trimmed id and the invite
 * message as a Pair through the UI command listener. The message is the typed text, or the
 * nickname hint when that is blank. The close button sends the popup itself under a different
 * command code and then dismisses.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.text.Editable;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.appframework.util.SimpleTextWatcher;
import util.StringHelper;

public class AddFriendPopup extends BasePopup implements View.OnClickListener {
    String presetMemberId;
    EditText memberIdInput;
    EditText messageInput;

    /**
     * The preset id is only stored here; it is copied into the id field when getContentView builds
     * the layout.
     */
    public AddFriendPopup(Context context, PopupHost host, UICommandListener listener, String memberId) {
        super(context, host);

        setUiCommandListener(listener);
        presetMemberId = memberId;
    }

	@Override
	protected View getContentView() {
		contentView = inflateLayout(R.layout.popup_add_friend);

        memberIdInput = contentView.findViewById(R.id.edit_member_id);

        // The id is filled in before the watcher is attached, so this setText does not trigger
        // updateAddButton; the explicit call at the end of getContentView sets the initial button
        // state instead.
        if (!StringHelper.isEmpty(presetMemberId)) memberIdInput.setText(presetMemberId);

        memberIdInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The guard keeps the watcher from touching a layout that has not been assigned
                // yet.
                if (contentView != null) updateAddButton();
            }
        });

        messageInput = contentView.findViewById(R.id.edit_message);
        UserPetInfo petInfo = MyProfile.getPets().getMyPetInfos()[0];
        String senderNickname = MyProfile.getProfile().getNickname(false);
        // The hint is the invite text with the sender's nickname formatted in. getInviteMessage
        // falls back to it, so it is also the default message.
        messageInput.setHint(String.format(PetUtils.getResString(R.string.popup_alert_invite_friend), senderNickname));

        contentView.findViewById(R.id.btn_add_friend).setOnClickListener(this);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);

        // Syncs the button with any preset id. A preset id leaves the button enabled, and an empty
        // one leaves it disabled.
        updateAddButton();

		return contentView;
	}

    /**
     * Trims the typed text and uses the hint when nothing remains. For example, "  " becomes the
     * hint, while " hi " becomes "hi".
     */
    String getInviteMessage() {
        String message = messageInput.getText().toString().trim();
        if (message.length() == 0) {
            message = messageInput.getHint().toString();
        }

        return message;
    }

    void hideKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    void updateAddButton() {
        boolean memberIdFilled = memberIdInput.getText().toString().trim().length() > 0;
        View addButton = contentView.findViewById(R.id.btn_add_friend);

        addButton.setEnabled(memberIdFilled);
        // A disabled button is shown at half opacity, so the user can see it will not respond.
        addButton.setAlpha(memberIdFilled ? 1.0f:0.5f);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_close:
                hideKeyboard(memberIdInput);

                sendCommand(7, this);
                dismiss();
                break;
            case R.id.btn_add_friend:
                hideKeyboard(memberIdInput);

                Pair<String, String> params = new Pair<>(memberIdInput.getText().toString().trim(), getInviteMessage());
                // Unlike close, add does not dismiss. The popup stays open until the listener
                // handling command 8 closes it.
                sendCommand(8, params);

                break;
        }
    }
}
