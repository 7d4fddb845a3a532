/*
 * Shows a bouncing heart above the pet control for the user to tap and collect. setHeartCount
 * fixes the heart's info and expiry, then starts a 500 ms polling timer. Each tick fades the heart
 * over its last five seconds and hides it at expiry. A tap stops polling, credits the heart
 * through HeartManager, plays a touch animation and hides the heart a second later. A static list
 * of attached hearts lets getShowingHeart count the visible hearts of one type.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.SoundManager;
import util.DisplayUtil;

import java.util.ArrayList;

public class HeartBounce extends DecoView implements Command.CommandListener {
	protected ImageView heartImage;
	protected Point heartSize;
	protected int heartCount;
	protected DelayedCommand hideTimer;
	protected DelayedCommand showTimer;
	/**
	 * An absolute time on the SystemClock.elapsedRealtime clock, checked on each poll tick.
	 */
	protected long expireAt;
	protected float alpha = 1.0f; 
	AddHeartInfo heartInfo = null;
	/**
	 * Filled on attach and emptied on detach, and static, so it counts hearts across all hosts.
	 */
	static ArrayList<HeartBounce> activeHearts = new ArrayList<HeartBounce>();
	
	public HeartBounce( Context ctx, boolean isWindowMode, DecoHost host) {
		super( ctx, isWindowMode, host);
	}
	
	@Override
	public Rect calcDecoViewBounds(int parentWidth, int parentHeight) {
        Rect rc = this.host.getDecoControlBounds();
        int x = rc.centerX() - heartSize.x / 2;
        int y = rc.top - heartSize.y;
        this.bounds.set(x, y, x + heartSize.x, y + heartSize.y);
        return this.bounds;
	}
	
	@Override
	protected boolean buildView() {
		this.heartImage = new ImageView( getContext());
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( 
        		FrameLayout.LayoutParams.WRAP_CONTENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT); 
        addView( this.heartImage, param);
        this.heartImage.setImageResource( R.drawable.heart_bounce_anim);
        
		AnimationDrawable diffDrawable = (AnimationDrawable)this.heartImage.getDrawable();
		diffDrawable.start();

		// heartSize is read by calcDecoViewBounds and onMeasure, so buildView must run before
		// layout.
		heartSize = DisplayUtil.getViewSize( this.heartImage);

		// Sounds play only when the deco is not window-based.
		if (!this.windowBased) {
			SoundManager.getInstance().playSound( null, "[heart_show.ogg]", 0);
		}

		this.heartImage.setSoundEffectsEnabled( false);
		this.heartImage.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the image stops a second tap from adding the heart twice while the
				// touch animation plays.
				heartImage.setEnabled( false);

				if (!windowBased) {
					SoundManager.getInstance().playSound( null, "[heart_vanish.ogg]", 0);
				}
				// heartInfo is the one built in setHeartCount; it stays null if that was never
				// called.
				HeartManager.getInstance().addHeart( HeartBounce.this.heartInfo, true);
				
				playTouchAnimation();
			}
		});
		return true;
	}
	
	void cancelShowTimer() {
		if (this.showTimer == null)
			return;
		
		this.showTimer.cancel();
		this.showTimer = null;
	}
	
	void startFadeTimer() {
		cancelShowTimer();
		
		int interval = 500;
		this.showTimer = new DelayedCommand( interval);
		this.showTimer.setOnCommandResult( this);
		this.showTimer.execute();
	}

	@Override
	protected float getContentAlpha() {
		// Hidden content is fully transparent whatever the fade alpha is.
		return this.contentHidden ? 0f : this.alpha;
	}
	
	@Override
	public View getContentView() {
		return this.heartImage;
	}

	public long getExpireTime() { return this.expireAt; }
	public AddHeartInfo getHeartInfo() { return this.heartInfo; }

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.Heart;
	}

	void playTouchAnimation() {
		// Stops fade polling so the heart cannot fade or expire mid-animation, and restores full
		// opacity.
		cancelShowTimer();

		this.alpha = 1.0f;
		this.heartImage.setAlpha( getContentAlpha());

		this.heartImage.setImageResource( R.drawable.heart_touch_anim);
		AnimationDrawable diffDrawable = (AnimationDrawable)this.heartImage.getDrawable();
		diffDrawable.start();

		// Hides one second later, which gives the touch animation time to play.
		int interval = 1000;
		this.hideTimer = new DelayedCommand( interval);
		this.hideTimer.setOnCommandResult( new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					hide();
				}
		});
		this.hideTimer.execute();
	}
	
	@Override
	public void hide() {
		cancelShowTimer();
		// Cancels both timers so neither fires on a view that is already hidden.
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		super.hide();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		activeHearts.add( this);
	}
	
	@Override
	public void onCommandCompleted( Command cmd) {
		cancelShowTimer();
		
		long now = SystemClock.elapsedRealtime();
		long rt = this.expireAt - now; 
		if (rt <= 0) {
			this.hide();
			return;
		}

		// In the last five seconds alpha falls linearly from 0.5 to 0; e.g. 2500 ms left gives
		// 0.5*2500/5000 = 0.25. Before that, alpha keeps its previous value, 1.0 at first.
		if (rt < 5000) {
			this.alpha = 0.5f * rt / 5000;

			this.heartImage.setAlpha( getContentAlpha());
		}
		startFadeTimer();
		return;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		activeHearts.remove( this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension( this.heartSize.x, this.heartSize.y);
	}

	public static int getShowingHeart(String type) {
		int cnt = 0;
		for (HeartBounce hb : activeHearts) {
			// Compares against the info each attached heart got from setHeartCount.
			if (type.equals( hb.getHeartInfo().getType())) {
				cnt++;
			}
		}
		return cnt;
	}
	
	public void setHeartCount( String visitType, int count, String toHostType, String toHostId, long hideTimeout, long expireTime, String toType) {
		this.heartCount = count;
		heartInfo = new AddHeartInfo( count, visitType, toHostType, toHostId, toType);

		// An expireTime of 0 means a relative timeout measured from now, and a hideTimeout of 0
		// means 30000 ms. A nonzero expireTime is taken as an absolute elapsedRealtime value.
		if (expireTime == 0) {
			if (hideTimeout == 0)
				hideTimeout = 30 * 1000;

			this.expireAt = SystemClock.elapsedRealtime() + hideTimeout;
		}
		else
			this.expireAt = expireTime;
		
		// Starts the polling loop; until this is called the heart never fades or expires on its
		// own.
		this.startFadeTimer();
	}

	@Override
	public boolean isTouchable() {
		return true;
	}

}
