/*
 * Shows an animated exclamation icon centred above the pet control; tapping it opens an
 * ExclamationPopupDialog and then expires the balloon. The constructor decides the mode: a
 * condition-based ExclamationData or a time-based InteractiveLog. Only the InteractiveLog form
 * runs the expiry timer, which re-checks every second whether ten minutes have passed since the
 * log's time, then reports the expiry to InteractiveManager and hides. buildView must run before
 * layout, because it sets the size that calcDecoViewBounds and onMeasure read.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.InteractiveManager;
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog;
import util.DisplayUtil;

public class ExclamationBalloon extends DecoView {
	ExclamationData exclamationData;
	InteractiveLog interactiveLog;
	String message;	
	ImageView imageView;
	DelayedCommand expiryTimer;
	Point size;
		
	public ExclamationBalloon( Context ctx, boolean isWindowMode, DecoHost host, ExclamationData ex, String message) {
		super( ctx, isWindowMode, host);
		this.exclamationData = ex;
		this.message = message;
	}

	public ExclamationBalloon( Context ctx, boolean isWindowMode, DecoHost host, InteractiveLog logData) {
		super( ctx, isWindowMode, host);
		this.interactiveLog = logData;
	}
	
	@Override
	public Rect calcDecoViewBounds(int parentWidth, int parentHeight) {
        // Places the balloon directly above the control, centred horizontally; e.g. a control with
        // centerX 200 and top 300 and a 60x40 size gives bounds (170,260)-(230,300).
        Rect rc = this.host.getDecoControlBounds();
        int x = rc.centerX() - size.x / 2;
        int y = rc.top - size.y;
        this.bounds.set(x, y, x + size.x, y + size.y);
        return this.bounds;
	}
		
	@Override
	protected boolean buildView() {
		imageView = new ImageView( getContext());
		imageView.setImageResource( R.drawable.anim_exclamation);
		imageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				showPopup();
			}
		});

		AnimationDrawable diffDrawable = (AnimationDrawable)imageView.getDrawable();
		if (diffDrawable != null)
			diffDrawable.start();

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(imageView, lp);
        
        // Measured after the image is added; this size is reused for every bounds calculation and
        // measure pass.
        size = DisplayUtil.getViewSize( imageView);

		// A log already expired hides the balloon here, and then it is not shown.
		startExpiryTimer();
        // The build only counts as successful when a host exists to anchor the balloon to.
        return this.host != null;
	}

	/**
	 * The touched flag tells InteractiveManager whether the user tapped the balloon or it timed
	 * out; a condition-based balloon only hides.
	 */
	void expireBalloon( boolean touched) {
		if (interactiveLog != null) {
			InteractiveManager.getInstance().expireCurrentBalloon( interactiveLog, touched);
		}
		hide();
	}
	
	void startExpiryTimer() {
		if (interactiveLog == null)
			return;
		
		// Cancels any pending tick so repeated calls never leave two timers running.
		stopExpiryTimer();
		
		long now = System.currentTimeMillis();
		// The deadline is ten minutes after the log's timestamp; e.g. a log 9 min 59 s old leaves
		// 1000 ms, so one more tick runs before it expires.
		long dt = (interactiveLog.getTime() + 10 * 60 * 1000) - now;	// 10 분 후 만료
		if (dt <= 0) {
			expireBalloon( false);
			return;
		}

		// Rather than waiting out the whole remaining time, it re-checks once a second by calling
		// startExpiryTimer again on completion.
		final int interval = 1000;
		expiryTimer = new DelayedCommand( interval);
		expiryTimer.setOnCommandResult( new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				startExpiryTimer();
			}
		});
		expiryTimer.execute();
	}

	@Override
	public View getContentView() {
		return imageView;
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.Exclamation;
	}

	void stopExpiryTimer() {
		if (expiryTimer == null)
			return;

		expiryTimer.cancel();
		expiryTimer = null;
	}

	@Override
	public void hide() {
		// Stops the timer first so a pending tick cannot call expireBalloon on a balloon that is
		// already hidden.
		stopExpiryTimer();
		super.hide();
	}

	public boolean isInteractive() {
		return interactiveLog != null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the size measured in buildView and ignores the parent's measure specs.
		this.setMeasuredDimension( size.x, size.y);
	}

	public void showPopup() {
		if (this.host == null) {
			return;
		}
		
		PetControl petCtrl = (PetControl)this.host.getDecoControlView();
		// Taps do nothing while the pet control is in its hidden action.
		if (petCtrl.isHiddenAction())
			return;

		if (this.exclamationData != null) {
			// The condition is cleared and saved before the dialog opens, so it stays cleared even
			// if showing the dialog throws, since that exception is swallowed.
			this.exclamationData.clearExclamation();
			ExclamationManager.getInstance().saveToFile( getContext());
			try {
				new ExclamationPopupDialog( AppState.getInstance().getContext(), this.exclamationData, petCtrl).show();
				AppState.getInstance().trackScreenView( "느낌표(조건)");
			} catch (Throwable t) {}
		}
		else {
			try {
				new ExclamationPopupDialog( AppState.getInstance().getContext(), this.interactiveLog, petCtrl).show();
				AppState.getInstance().trackScreenView( "느낌표(시간)");
			} catch (Throwable t) {}
		}
		// Runs on both branches, so a tap always reports touched=true and hides the balloon,
		// whether or not the dialog appeared.
		expireBalloon( true);
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
}
