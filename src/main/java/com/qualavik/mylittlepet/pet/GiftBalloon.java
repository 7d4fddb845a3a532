/*
 * Shows an animated gift box balloon by the pet; tapping it opens the gift receiving screen with
 * the pet's info and hides the balloon. Placement and sizing are left to AbstractBalloonDeco
 * through balloonView, contentSize and isAnchoredAbove. A static field tracks the gift balloon
 * currently attached to a window, so hasInstance tells other code whether one is already on
 * screen.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity2;
import util.DisplayUtil;

public class GiftBalloon extends AbstractBalloonDeco {
	/**
	 * Set on attach and cleared on detach only while it still points at this view, so an older
	 * balloon detaching cannot clear a newer one.
	 */
	static GiftBalloon instance;
	protected UserPetInfo petInfo;
	
	public static boolean hasInstance() { return instance != null; }
	public GiftBalloon( Context ctx, boolean isWindowMode, DecoHost host, UserPetInfo petInfo) {
		super( ctx, isWindowMode, host, null, null);
		this.petInfo = petInfo;
	}

	@Override
	protected boolean buildView() {
		LinearLayout iv = (LinearLayout)inflateView( R.layout.view_small_gift_balloon);
		balloonView = iv;
		addView( balloonView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));			

		iv.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				openGiftScreen();
			}
		});
		
		ImageView img = (ImageView)iv.findViewById( R.id.iv_giftbox);
		AnimationDrawable diffDrawable = (AnimationDrawable)img.getDrawable();
		if (diffDrawable != null)
			diffDrawable.start();

		// Measures the whole deco view after the balloon layout has been added to it.
		contentSize = DisplayUtil.getViewSize( this);
		return true;
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.TodayGift;
	}

	protected void openGiftScreen() {
		if (this.host == null)
			return;

	    PetControl petCtrl = (PetControl)this.host.getDecoControlView();
	    // Taps do nothing while the pet control is in its hidden action.
	    if (petCtrl.isHiddenAction()) return;

		Context ctx = getContext();
		Intent intent = null;
		// Window mode starts ReceiveGiftActivity in a new task with the gift menu extra; otherwise
		// ReceiveGiftActivity2 is started normally.
		if (windowBased) {
			intent = new Intent(ctx, ReceiveGiftActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra( "menu", "gift");
		}
		else {
			intent = new Intent(ctx, ReceiveGiftActivity2.class);
		}
		intent.putExtra( "isSmallGift", true);
		intent.putExtra( "petInfo", this.petInfo);
		ctx.startActivity(intent);
		hide();
	}

	@Override
	protected boolean isAnchoredAbove() {
		// Tells the base class not to anchor this balloon above the control.
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		instance = this;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (instance == this)
			instance = null;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
}
