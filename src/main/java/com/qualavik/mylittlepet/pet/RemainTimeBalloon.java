/*
 * Shows a mm:ss countdown of the pet's remaining stay just below the pet control; when it is not
 * the user's pet, a friend profile image is added. Every 200 ms updateRemainTime subtracts the
 * time since the last tick from petInfo's in-date and writes it back. It then re-measures and
 * repositions the view. At zero it dispatches an event to the host instead of scheduling another
 * tick. Hiding stops the ticking, and calcDecoViewBounds stores the parent size for the
 * repositioning done on each tick.
 */
package com.qualavik.mylittlepet.pet;

import com.qualavik.mylittlepet.data.VisitingPetInfo;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import util.DisplayUtil;

public class RemainTimeBalloon extends DecoView implements Command.CommandListener {
	View view;
	Point size;
	UserPetInfo petInfo;
	DelayedCommand tickTimer;
	int marginTop;
	/**
	 * Holds the elapsedRealtime of the last tick; the gap from this to now is what each tick
	 * subtracts.
	 */
	long startTime; // 새로운 값이 설정된 시각
	boolean isMyPet;
	
	int parentWidth, parentHeight;
	
	public RemainTimeBalloon( Context ctx, boolean isWindowMode, DecoHost host, UserPetInfo petInfo, boolean isMyPet) {
		super( ctx, isWindowMode, host);
		
		this.petInfo = petInfo;
		this.isMyPet = isMyPet;
		this.marginTop = DisplayUtil.PixelFromDP( 5);
	}

	@Override
	protected void onHidden() {
		super.onHidden();
		stopTicking();
	}

	@Override
	public Rect calcDecoViewBounds(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		
        Rect rc = this.host.getDecoControlBounds();
        int x = rc.centerX() - size.x / 2;
        // Centred horizontally below the control with a 5 dp gap.
        int y = rc.bottom + marginTop;
        this.bounds.set( x, y, x + size.x, y + size.y);
        return this.bounds;
	}
	
	@Override
	protected boolean buildView() {
		if (isMyPet) {
			view = this.inflateView( R.layout.view_in_date);
		}
		else {
			view = this.inflateView( R.layout.view_in_date_friend);
			if (petInfo != null) {
				try {
					// The friend profile image is shown only when petInfo casts to VisitingPetInfo
					// and has a URL; any failure is caught, leaving the image unset.
					String imageUrl = ((VisitingPetInfo)petInfo).getImageUrl();
					if (imageUrl != null) {
						ViewAnimationHelper.setPhotoImageView( view, R.id.iv_profile, imageUrl);
					}
				} catch (Throwable t) {}
			}
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(view, lp);

        // Placeholder text gives the view a measurable size before the first tick.
        ViewAnimationHelper.setTextView( view, R.id.text_remain_time, "00:00");
        size = DisplayUtil.getViewSize( view);

        // Setting startTime here means the first tick subtracts only the time since the build.
        startTime = SystemClock.elapsedRealtime();
        startTicking();
        
        return true;
	}

	String formatRemainTime( long mSec) {
		if (mSec < 0)
			mSec = 0;
		
		long sec = mSec / 1000;		
		long min = sec / 60;
		sec -= min * 60;
		
		// E.g. 125500 ms gives sec 125, then min 2 and sec 5, printed as "02:05"; minutes are not
		// capped, so 90 minutes prints "90:00".
		return String.format( "%02d:%02d", min, sec);
	}
	
	void updateRemainTime() {
		if (this.view == null)
			return;
		
		// While the control is hiding, the countdown pauses: indate is kept, but startTime still
		// advances, so the paused time is never subtracted later.
		boolean hideProc = this.host.isDecoControlHidingAction();
		long indate = petInfo.getInDate();
		long  now = SystemClock.elapsedRealtime();

		if (!hideProc) {
			long rt = indate - (now - this.startTime);
			if (rt < 0)
				rt = 0;
			
			indate = rt; 
		}
		this.startTime = now;
		petInfo.setInDate( indate);
		
		String remainText = formatRemainTime( indate); 
		ViewAnimationHelper.setTextView( this.view, R.id.text_remain_time, remainText);

		// Re-measured because the text width can change; updatePosition uses the parent size last
		// stored by calcDecoViewBounds, and any exception from it is swallowed.
		this.size = DisplayUtil.getViewSize( view);
		try {
			this.updatePosition( this.parentWidth, this.parentHeight);
		} catch (Throwable t) {}
		
		// the remaining time has run out
		if (indate <= 0)
			EventDispatcher.getInstance().dispatchEvent( 41, this.host);
		else 
			startTicking();
	}
	
	@Override
	public View getContentView() {
		return this.view;
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.InDate;
	}

	void startTicking() {
		stopTicking();
		
		// Polls every 200 ms, so the shown seconds lag the real value by at most about that much.
		tickTimer = new DelayedCommand( 200);
		tickTimer.setOnCommandResult( this);
		tickTimer.execute();
	}
	
	void stopTicking() {
		if (tickTimer == null)
			return;

		tickTimer.cancel();
		tickTimer = null;
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		updateRemainTime();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension( this.size.x, this.size.y);
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}
}
