/*
 * Adapts the "supersonic" offerwall channel. onCreate passes the user id, an age when COPPA
 * handling applies, this object as offerwall listener and a log listener that writes to Logger,
 * then records whether the offerwall is already available. notAvailable holds that state and
 * onOfferwallAvailable keeps it current. When startOfferwall finds the wall unavailable it shows a
 * progress dialog and sets showPending; the next availability callback hides the dialog and, if
 * the wall is now available, calls startOfferwall again. Pause and resume are forwarded with the
 * stored activity, and onDestroy passes a null listener.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import f.c.c.w0.o;
import app.ads.x;

import util.Dialogs;
import util.Logger;

public class SupersonicOfferwall extends OfferwallAdapter implements o {
	/**
	 * Inverse of availability: true means startOfferwall must wait for onOfferwallAvailable.
	 */
	boolean notAvailable;
	/**
	 * True only between a deferred startOfferwall and the next onOfferwallAvailable, which clears
	 * it whether or not the wall became available.
	 */
	boolean showPending;

	@Override
	public String getName() {
		return "supersonic";
	}

	@Override
	public String getDisplayName() {
		return PetUtils.getResString(R.string.etc_ui_channel_supersonic);
	}

	@Override
	public boolean canEmbed() {
		return false;
	}

	@Override
	public boolean needEmbed(String eventId) {
		return false;
	}

	@Override
	public boolean isAuthorized() {
		return false;
	}

	@Override
	public String[] getNeededPermission() {
		return null;
	}

	@Override
	public String getNeededPermissionNames() {
		return null;
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);

		
		x.setUserId(createUserId());

		if (RawDataCache.getInstance().isCOPPAApplied()) {
			int userAge = PetUtils.getUserAge();
			// An age of 0 or less is treated as unknown and is not passed.
			if (userAge > 0) {
				x.setAge(userAge);
			}
		}

		x.init(activity, "YOUR_SUPERSONIC_APP_KEY", x.a_2.OFFERWALL);
		x.setOfferwallListener(this);

		x.setLogListener(new f.c.c.u0.e_2() {
			@Override
			public void onLog(f.c.c.u0.c_2.a_2 level, String message, int category) {
				Logger.writeLog(level.toString(), message);
			}
		});

		// This is only the starting state; onOfferwallAvailable updates the flag later.
		notAvailable = !x.isOfferwallAvailable();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		x.setOfferwallListener(null);
	}

	@Override
	public void onGetOfferwallCreditsFailed(f.c.c.u0.b_2 error) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onGetOfferwallCreditsFailed");
		}
	}

	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallAdCredited");
		}
		return false;
	}

	@Override
	public void onOfferwallAvailable(boolean available) {
		notAvailable = !available;

		if (showPending) {
			// The dialog is hidden even when the wall is still unavailable; in that case
			// showPending is cleared and nothing is shown.
			Dialogs.hideProgress((BaseActivity) activity);
			showPending = false;
			// notAvailable was just set to false, so this call goes straight to x.showOfferwall()
			// with the stored activity and no layout.
			if (available) startOfferwall(activity, null);
		}

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallAvailable : " + available);
		}
	}

	@Override
	public void onOfferwallClosed() {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallClosed");
		}
	}

	@Override
	public void onOfferwallOpened() {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallOpened");
		}
	}

	@Override
	public void onOfferwallShowFailed(f.c.c.u0.b_2 error) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_AD, "Supersonic onOfferwallShowFailed : " + error);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		x.onPause(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		x.onResume(activity);
	}

	@Override
	public void startOfferwall(Activity activity, FrameLayout adViewLayout) {
		// Repeated calls while unavailable each show the progress dialog again but need only one
		// availability callback to resolve.
		if (notAvailable) {
			// Shown once onOfferwallAvailable is called
			showPending = true;
			Dialogs.showProgress((BaseActivity) activity);
		} else {
			x.showOfferwall();
		}
	}
}
