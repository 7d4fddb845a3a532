/*
 * Drives the "tapjoy" channel through a connect-then-request sequence. onCreate connects silently.
 * requestPlacement reconnects after a failure, marks connectPending while still connecting, or,
 * once connected, requests content for the name chosen by getPlacementName, shows a loading dialog
 * and starts a 15-second timeout. onContentReady closes the dialog, cancels the timeout and shows
 * the content; a request failure or the timeout goes through reset, which clears the placement
 * and, if a request was ever made, posts a no-ad alert. The dialog and timer are single fields,
 * each closed or cancelled before being replaced.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import app.command.Command;
import app.command.DelayedCommand;

import util.Dialogs;
import util.Logger;

import java.util.Hashtable;

public class TapjoyOfferwall extends OfferwallAdapter implements TJPlacementListener {
	/**
	 * Connecting lasts until the connect callback reports; ConnectFailed makes the next
	 * requestPlacement reconnect with a loading dialog.
	 */
	enum ConnectionState { Connecting, Connected , ConnectFailed};
	TJPlacement placement;
	ConnectionState connectionState;
	/**
	 * Set by requestPlacement and never cleared here, so no-ad alerts are suppressed only before
	 * the first request.
	 */
	protected boolean requested;
	/**
	 * When true, a successful connect immediately requests placementName.
	 */
	protected boolean connectPending;
	String placementName;
	DelayedCommand timeoutTimer;
	ProgressDialog progressDialog;
	
	void cancelTimeout() {
		if (timeoutTimer == null) return;
		
		timeoutTimer.cancel();
	}
	
	/**
	 * "tapjoyVideo" gives "VideoAd"; any other value, including null or the "CookieStore" passed
	 * by startOfferwall, gives "CookieStore".
	 */
	protected String getPlacementName() {
		if ("tapjoyVideo".equals(placementName)) {
			return "VideoAd";
		} else {
			return "CookieStore";
		}
	}

	@Override
	public String getName() {
		return "tapjoy";
	}

	@Override
	public String getDisplayName() {
		return PetUtils.getResString(R.string.etc_ui_channel_tapjoy);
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
		connect(false); 
	}

	/**
	 * pending true means a caller is waiting, so a dialog is shown and success replays the
	 * request; onCreate passes false.
	 */
	protected void connect(boolean pending) {
		connectPending = pending;
		if (pending) showLoading();
		connectionState = ConnectionState.Connecting;
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		if (RawDataCache.getInstance().isCOPPAApplied()) {
			// Passes true when getUserAge() is below getCOPPAAge(); equal ages pass false. Nothing
			// is passed without COPPA handling.
			Tapjoy.belowConsentAge(PetUtils.getUserAge() < PetUtils.getCOPPAAge());
		}
        // connectFlags is always empty here.
        Tapjoy.connect(activity, activity.getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
			
			@Override
			public void onConnectSuccess() {
				connectionState = ConnectionState.Connected;
				Tapjoy.setUserID(createUserId());
				// The user id is set on every success, but a request is replayed only when
				// connect(true) or a requestPlacement during Connecting set connectPending.
				if (connectPending) {
					dismissProgress();
					requestPlacement(placementName);
				}
			}
			
			@Override
			public void onConnectFailure() {
				dismissProgress();
				connectionState = ConnectionState.ConnectFailed;
				showNoAdAlert();
			}
		});
	}
	
	/**
	 * Once dismissed the field is null, so further calls do nothing.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void showLoading() {
		dismissProgress();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Tapjoy.onActivityStart(activity);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Tapjoy.onActivityStop(activity);
	}

	@Override
	public void startOfferwall(Activity activity, FrameLayout adViewLayout) {
		requestPlacement("CookieStore");
	}

	/**
	 * Clears placement before the check so onContentReady ignores content for the abandoned
	 * request; the alert is posted after a short delay and skipped if activity is null by then.
	 */
	void showNoAdAlert() {
		placement = null;
		if (!requested) return;
		DelayedCommand dc = new DelayedCommand(1);
		dc.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				if (activity == null) return;
				Dialogs.showAlertOK((BaseActivity)activity, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
			}
		});
		dc.execute();
	}
	
	/**
	 * Common end for timeouts and request failures: stop the timer, close the dialog, then
	 * showNoAdAlert.
	 */
	void reset() {
		cancelTimeout();
		dismissProgress();
		
		showNoAdAlert();
	}
	
	// Gives up on the placement if no content arrives within 15 seconds
	void startTimeout() {
		cancelTimeout();
		timeoutTimer = new DelayedCommand(15 * 1000);
		timeoutTimer.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				reset();
			}
		});
		timeoutTimer.execute();
		
	}
	
	/**
	 * The name is stored before the state checks so a reconnect or pending connect later requests
	 * the same placement.
	 */
	void requestPlacement(String placementName) {
		if (activity == null) return;
		requested = true;
		this.placementName = placementName;
		if (connectionState == ConnectionState.ConnectFailed) {
			connect(true);
			return;
		}
		else if (connectionState == ConnectionState.Connecting) {
			connectPending = true;
			return;
		}
		// Reached only when Connected; the user id is set again before each request.
		Tapjoy.setUserID(createUserId());
		placement = Tapjoy.getPlacement(getPlacementName(), this);
		placement.requestContent();
		// The dialog and timeout both end in onContentReady or reset, whichever comes first.
		showLoading();
		startTimeout();
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Request Success");
		}
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Error : " + error);
		}
		// reset runs through a DelayedCommand instead of directly inside this callback.
		DelayedCommand dc = new DelayedCommand(1);
		dc.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				reset();
			}
		});
		dc.execute();
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		// A null placement means reset or a connect failure already gave up on this request, so
		// late content is not shown.
		if (this.placement == null) return;
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Ready");
		}
		dismissProgress();
		cancelTimeout();
		this.placement.showContent();
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content Show");
		}
	}

	@Override
	public void onContentDismiss(TJPlacement placement) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content dismiss");
		}
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
	{
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
	}
	
	@Override
	public void onClick(TJPlacement placement) {
	}
}
