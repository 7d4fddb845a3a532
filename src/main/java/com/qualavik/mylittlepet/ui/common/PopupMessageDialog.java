/*
 * Message popup on BasePopup with optional OK and cancel buttons, configured through setOKButton
 * and setCancelButton before getContentView builds the layout. Every close path, including an
 * outside dismiss call and a background tap, goes through onOkClicked or onCancelClicked. Those
 * methods fire the listener, set dismissing and call dismiss, which then hands over to BasePopup.
 * The static alignment and width settings apply once to the next dialog built and are then reset.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

public class PopupMessageDialog extends BasePopup implements View.OnClickListener {
    /**
     * One-shot flags read and cleared by the next getContentView, so they affect only the next
     * dialog built.
     */
    public static boolean temporaryCenterAlignment;
    public static boolean temporaryOkButtonLeftAlign;
    String message;
    String okText;
    String cancelText;
    boolean hasOkButton;
    boolean hasCancelButton;
    boolean dismissing;
    boolean centerAligned;
    static int minWidth;
    
    DialogInterface.OnClickListener okListener;
    DialogInterface.OnClickListener cancelListener;
    
    TextView okButton;
    TextView cancelButton;
    
	public PopupMessageDialog(Context context, PopupHost host, boolean cancellable, String message) {
		super(context, host);
		setCancellable(cancellable);
		this.message = message;
	}

	/**
	 * 팝업다이얼로그의 최소 가로폭을 설정한다.
	 * @param newWidth 가로폭. 0이면 기본값 적용
	 */
	public static void setMinWidth(int newWidth) {
		minWidth = newWidth;
	}
	@Override
	public void dismiss() {
		if(dismissing)
			super.dismiss();
		else
			onCancelClicked();
	}
	
	@Override
	protected View getContentView() {
		View v = inflateLayout(R.layout.popup_custom_dialog);
		TextView tv = (TextView)v.findViewById(R.id.text_message);

		// Html.fromHtml folds plain line breaks into spaces, so newlines are turned into BR tags
		// first.
		String value = message.replace("\n", "<BR/>");
		tv.setText(Html.fromHtml(value));
		if(temporaryCenterAlignment) {
			setCenterAlignment(true);
			temporaryCenterAlignment = false;
		}
		if(centerAligned)
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		okButton = (TextView)v.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the missing button's space in the layout.
		okButton.setVisibility(hasOkButton ? View.VISIBLE : View.INVISIBLE);
		if(okText != null) {
			okButton.setText(okText);
			// Labels longer than 10 characters drop to text size 11; a 10-character label keeps
			// the layout's size.
			if(okText.length() > 10)
				okButton.setTextSize(11);
		}
		if(temporaryOkButtonLeftAlign) {
			temporaryOkButtonLeftAlign = false;
			((FrameLayout.LayoutParams)okButton.getLayoutParams()).gravity = Gravity.LEFT;
		}
		cancelButton = (TextView)v.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(hasCancelButton ? View.VISIBLE : View.INVISIBLE);
		if(cancelText != null) {
			cancelButton.setText(cancelText);
			// A long cancel label also shrinks and gets layout weight 2, taking a larger share of
			// the button row.
			if(cancelButton.length() > 10) {
				cancelButton.setTextSize(11);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
				lp.weight = 2;
				cancelButton.setLayoutParams(lp);
			}
		}
		
		if(minWidth > 0) {
			View frame = v.findViewById(R.id.popup_bg);
			frame.setMinimumWidth(minWidth);
			// Reset after use so the width applies only to this dialog.
			minWidth = 0;
		}

		return v;
	}
	@Override
	public void handleBackgroundCancel() {
		// Background taps do nothing unless the dialog is cancellable. They prefer the cancel path
		// and fall back to the OK listener with BUTTON_NEGATIVE, so that listener can tell the tap
		// from a real OK click.
		if(cancellable) {
			if(hasCancelButton)
				onCancelClicked();
			else
			if(hasOkButton)
				onOkClicked(false);
		}
	}
	void onCancelClicked() {
		if(cancelListener != null)
			cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		dismissing = true;
		dismiss();
	}
	void onOkClicked(boolean click) {
		if(okListener != null)
			okListener.onClick(null, click ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		dismissing = true;
		dismiss();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cancel:
			{
				onCancelClicked();
				break;
			}
			case R.id.btn_ok:
			{
				onOkClicked(true);
				break;
			}
		}
	}
	public void setCancelButton(String text, DialogInterface.OnClickListener l) {
		cancelText = text;
		cancelListener = l;
		hasCancelButton = true;
	}
	public void setCenterAlignment(boolean center) {
		centerAligned = center;
	}
	public void setOKButton(String text, DialogInterface.OnClickListener l) {
		okText = text;
		okListener = l;
		hasOkButton = true;
	}
}
