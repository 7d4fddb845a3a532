/*
 * Shows a sliding panel with two connect buttons over a tappable background. Each tap stores the
 * chosen button's id in commandArg, or 0 for the background, then calls hideAnimated. hideAnimated
 * sends command 17, slides the panel out, and then dismisses and sends the close command. A
 * background cancel takes the same path without changing commandArg.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.UICommandListener;

public class SnsConnectPopup extends BasePopup implements View.OnClickListener {
    /**
     * Set on the first hideAnimated call so later taps or cancels during the slide-out do nothing.
     */
    boolean isClosing;

	public SnsConnectPopup(Context context, PopupHost host, UICommandListener uiListener) {
		super(context, host);
		setUiCommandListener(uiListener);
	}

	@Override
	protected View getContentView() {
		contentView = inflateLayout(R.layout.popup_select_sns);

		contentView.findViewById(R.id.btn_connect_google).setOnClickListener(this);
		contentView.findViewById(R.id.btn_connect_facebook).setOnClickListener(this);
		contentView.findViewById(R.id.layer_background).setOnClickListener(this);

		// Slides the body in when the view is built; hideAnimated plays the reverse.
		ViewAnimationHelper.moveAndHideView(true, contentView.findViewById(R.id.layer_body), 0.5f, 0f);
		return contentView;
	}

	@Override
	public void handleBackgroundCancel() {
		hideAnimated();
	}

	void hideAnimated() {
        if(isClosing) return;
		sendCommand(17, this);
        isClosing = true;
		ViewAnimationHelper.moveAndHideView(false,
				contentView.findViewById(R.id.layer_body), 0.5f, 0f, new ViewAnimationHelper.ViewAnimationEndListener() {
					@Override
					public void onViewAnimationEnd() {
						// The body is hidden before dismiss so it does not flash back once the
						// animation is cleared.
						contentView.findViewById(R.id.layer_body).clearAnimation();
						contentView.findViewById(R.id.layer_body).setVisibility(View.INVISIBLE);
						dismiss();
                        sendCloseCommand();
					}
				});
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
		switch(id) {
		case R.id.btn_connect_google:
		case R.id.btn_connect_facebook:
            // The button's view id becomes the command argument, so callers can tell which service
            // was chosen.
            commandArg = id;
			hideAnimated();
			break;
		case R.id.layer_background:
            commandArg = 0;
			hideAnimated();
			break;
		}
	}
}
