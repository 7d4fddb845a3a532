/*
 * Asks the user to accept or decline a waiting friend. The friend's name goes into an
 * HTML-formatted title, and the friend's message goes into the body. The isBest flag picks both
 * the title string and the pair of commands sent.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.WaitingFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;

public class WaitingFriendPopup extends BasePopup implements View.OnClickListener {
	WaitingFriend friend;
    boolean isBest;

	public WaitingFriendPopup(Context context, PopupHost host, UICommandListener uiListener, WaitingFriend friend, boolean isBest) {
		super(context, host);
		this.friend = friend;
		this.uiListener = uiListener;
        this.isBest = isBest;

		// Not cancellable, so the popup closes only through one of the two buttons, and each
		// button sends its command.
		setCancellable(false);
	}

	@Override
	protected View getContentView() {
		View v = inflateLayout(R.layout.popup_waiting_friend);
        String msgFormat = PetUtils.getResString(isBest ? R.string.popup_ui_best_from: R.string.popup_ui_invite_from);
        String friendName = friend.getName(true);
        // The format string may carry HTML markup, which Html.fromHtml turns into styled text.
        String message = String.format(msgFormat, friendName);
		((TextView) v.findViewById(R.id.text_title)).setText(Html.fromHtml(message));
		
		((TextView) v.findViewById(R.id.text_message)).setText(String.format(PetUtils.getResString(R.string.popup_ui_invite_message), 
				friend.getMessage())
				);
		v.findViewById(R.id.btn_ok).setOnClickListener(this);
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_cancel:
			// Decline sends 16 for a best-friend request and 11 otherwise; accept below sends 15
			// or 10.
			sendCommand(isBest ? 16 : 11);
			dismiss();
			break;
		case R.id.btn_ok:
			sendCommand(isBest ? 15 : 10);
			dismiss();
			break;
		}
	}
}
