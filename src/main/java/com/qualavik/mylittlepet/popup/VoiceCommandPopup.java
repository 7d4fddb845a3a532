/*
 * Shows a static voice command popup that closes when its close button or its background is
 * tapped.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.PetPopupDialog;

public class VoiceCommandPopup extends PetPopupDialog implements View.OnClickListener {
	
	public VoiceCommandPopup(Context context) {
		super(context, null);
	}

	@Override
	protected View createContentView() {
		contentView = inflate(R.layout.popup_voice_command, null);
		contentView.findViewById(R.id.btn_close).setOnClickListener(this);
		contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
		return contentView;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_close:
		case R.id.popup_bg:
			dismiss();
			break;
		}
	}
}
