/*
 * Adapts the "tapResearch" survey channel around one stored TRPlacement. Each onResume sets the
 * unique user id and asks for the placement again. The ready callback stores the placement and, if
 * startOfferwall ran before any placement existed, hides the progress dialog and shows the survey
 * wall or a no-ad alert. startOfferwall makes the same check at once when a placement is stored,
 * and otherwise sets pendingSurveyWall and shows progress.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;

import util.Dialogs;

public class TapResearchOfferwall extends OfferwallAdapter {
	TRPlacement placement;
	/**
	 * True only while a startOfferwall call waits for the first placement; cleared on arrival or
	 * by the next startOfferwall.
	 */
	boolean pendingSurveyWall;
	
	@Override
	public String getName() {
		return "tapResearch";
	}

	@Override
	public String getDisplayName() {
		return PetUtils.getResString(R.string.etc_ui_channel_tap_research);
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
	public void onResume() {
		super.onResume();

		TapResearch.getInstance().setUniqueUserIdentifier(createUserId());
		TapResearch.getInstance().initPlacement("YOUR_TAPRESEARCH_PLACEMENT_ID", new PlacementListener() {
			@Override
			public void onPlacementReady(TRPlacement trplacement) {
				// Replaces any earlier placement, so later startOfferwall calls use the newest
				// one.
				placement = trplacement;
				if (pendingSurveyWall) {
					pendingSurveyWall = false;
					Dialogs.hideProgress((BaseActivity)activity);
					if (placement.isSurveyWallAvailable()) {
						placement.showSurveyWall(null);
					} else {
						Dialogs.showAlertOK((BaseActivity)activity, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
					}
				}
			}
		});
		
	}

	@Override
	public void startOfferwall(Activity activity, FrameLayout adViewLayout) {
		// Cleared first so a call that finds a stored placement does not also trigger a later
		// deferred show.
		pendingSurveyWall = false;
		
		if (placement != null) {
			if (placement.isSurveyWallAvailable()) { 
				placement.showSurveyWall(null);
			} else {
				Dialogs.showAlertOK((BaseActivity)activity, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
			}
		} else {
			pendingSurveyWall = true;
			Dialogs.showProgress((BaseActivity)activity);
		}
	}
}
