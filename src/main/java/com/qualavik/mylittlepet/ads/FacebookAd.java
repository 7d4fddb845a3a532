/*
 * Loads and shows Facebook rewarded videos through the AdNetwork interface. Three fields track the
 * video's stage: rewardedVideo is the load in flight, readyVideo is loaded but not shown, and
 * shownVideo is the one playing. onAdLoaded passes the loaded ad to showLoadedVideo. That method
 * shows it if a session is active, reports success and asks loadVideo for the next one. onError
 * and onRewardedVideoClosed destroy the finished ads. The COPPA child-directed flag is set before
 * each load.
 */
package com.qualavik.mylittlepet.ads;

import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.Command;
import app.command.DelayedCommand;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookAd extends AdNetwork implements RewardedVideoAdListener {
    /**
     * Placement id from the constructor, used for loading; it is separate from the placementId
     * that init stores.
     */
    String placementId2;
    /**
     * A non-null value makes loadVideo return early, so only one load runs at a time.
     */
    RewardedVideoAd rewardedVideo;

    public FacebookAd(String placementId) {
        placementId2 = placementId;
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    RewardedVideoAd readyVideo;
    RewardedVideoAd shownVideo;
    BaseActivity activity2;

    void showLoadedVideo() {
        // When inactive, the video stays in readyVideo for start to show later.
        if ( !active ) {
            return;
        }
        // The previously shown video is destroyed before it is replaced.
        if ( shownVideo != null ) shownVideo.destroy();
        shownVideo = readyVideo;
        readyVideo.show();
        readyVideo = null;
        finishAd(true, false);
        loadVideo();
    }

    void loadVideo() {
        if ( rewardedVideo != null )
            return;
        if ( RawDataCache.getInstance().isCOPPAApplied() ) {
            // Marks requests as child-directed when the user's age is below the COPPA age.
            AdSettings.setIsChildDirected(PetUtils.getUserAge() < PetUtils.getCOPPAAge());
        }
        rewardedVideo = new RewardedVideoAd(activity2, placementId2);
        rewardedVideo.setAdListener(this);
        RewardData rewardData = new RewardData(getAdUserId(), "1");
        rewardedVideo.setRewardData(rewardData);
        rewardedVideo.loadAd();
    }

    @Override
    public void init(BaseActivity sourceActivity, String placementId) {
        this.placementId = placementId;
        activity2 = sourceActivity;
        loadVideo();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        rewardedVideo = null;
        // A failed ad that was the one being shown is forgotten before it is destroyed.
        if ( ad == shownVideo ) shownVideo = null;
        ad.destroy();
        // Only NO_FILL sets this flag, which is passed to finishAd as networkConnected.
        boolean networkError = (AdError.NO_FILL.equals(error));
        finishAd(false, networkError);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Show the ad
        if ( readyVideo != null && readyVideo != ad ) readyVideo.destroy();
        // Any different unshown video was destroyed above before this replaces it.
        readyVideo = (RewardedVideoAd) ad;
        showLoadedVideo();
        // Cleared only after showLoadedVideo returns, so the loadVideo call inside it still sees a
        // load in flight.
        rewardedVideo = null;
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoClosed() {
        if ( shownVideo != null ) shownVideo.destroy();
        shownVideo = null;
        // The played video is destroyed on close and listeners are told to refresh.
        notifyNeedRefresh();
    }

    @Override
    public void start(BaseActivity currentActivity, VideoAdListener callback) {
        super.start(currentActivity, callback);
        // A ready video is shown after a DelayedCommand of 10; otherwise a load starts.
        if ( readyVideo != null ) {
            DelayedCommand delayCmd = new DelayedCommand(10);
            delayCmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    showLoadedVideo();
                }
            });
            delayCmd.execute();
        } else {
            loadVideo();
        }
    }
}
