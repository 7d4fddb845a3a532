/*
 * Wraps an AdColony interstitial behind the AdNetwork interface. init configures the SDK with the
 * ad user id, and with the user's age when COPPA applies, then requests an interstitial. The
 * listener stores a filled ad and shows it right away if a session is active. start either shows a
 * cached ad after a delay or requests a new one. Each show reports success through finishAd and
 * immediately requests the next ad. The requesting flag keeps requests from overlapping and is
 * cleared on fill, no-fill and finishAd.
 */
package com.qualavik.mylittlepet.ads;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.Command;
import app.command.DelayedCommand;

public class AdColonyAd extends AdNetwork {
    String appId;
    String zoneId;
    /**
     * Pending delayed show from showAfterDelay; only one is held at a time, and it is cancelled
     * and nulled by cancelRetry.
     */
    DelayedCommand retryCommand;
    /**
     * True while an AdColony request is outstanding; it takes requestInterstitial's return value,
     * so it stays false if the SDK does not accept the request.
     */
    boolean requesting;

    public AdColonyAd(String appId, String zoneId) {
        this.appId = appId;
        this.zoneId = zoneId;
    }

    @Override
    public String getName() {
        return "AdColony";
    }

    /**
     * Filled interstitial waiting to be shown; showIfReady sets it back to null.
     */
    AdColonyInterstitial interstitialAd;

    AdColonyInterstitialListener adListener = new AdColonyInterstitialListener() {
        @Override
        public void onClosed(AdColonyInterstitial v) {
            super.onClosed(v);
            notifyNeedRefresh();
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            requesting = false;
            interstitialAd = ad;
            // When no session is active, showIfReady returns false and the ad stays cached for the
            // next start.
            showIfReady();
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            super.onRequestNotFilled(zone);
            requesting = false;
            // A no-fill outside an active session is dropped; inside one it reports failure with
            // networkConnected true.
            if ( !active )
                return;
            finishAd(false, true);
        }
    };

    @Override
    public void close() {
        super.close();
        // Stops a pending delayed show from firing after the network is closed.
        cancelRetry();
    }

    @Override
    protected void finishAd(boolean result, boolean networkConnected) {
        // Cleared before the base call so that requestAd is not blocked afterwards.
        requesting = false;
        super.finishAd(result, networkConnected);
    }

    boolean showIfReady() {
        if ( !active )
            return false;
        if ( interstitialAd != null ) {
            interstitialAd.show();
            // Nulled before finishAd and requestAd so the same interstitial cannot be shown twice
            // while the replacement is requested.
            interstitialAd = null;
            finishAd(true, false);
            requestAd();
            return true;
        }
        return false;
    }

    void cancelRetry() {
        if ( retryCommand == null )
            return;
        retryCommand.cancel();
        retryCommand = null;
    }

    void requestAd() {
        if ( requesting )
            return;
        AdColonyAdOptions options = new AdColonyAdOptions() //Ad specific options to be sent with request
                .enableConfirmationDialog(false) //Whether or not to show confirmation dialog prior to ad playback.
                .enableResultsDialog(false); //Whether or not to show result dialog after video completes.

        // Confirmation and result dialogs are disabled above.
        requesting = AdColony.requestInterstitial(zoneId, adListener, options);
    }


    @Override
    public void init(BaseActivity sourceActivity, String placementId) {
        this.placementId = placementId;
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setUserID(getAdUserId());

        if ( RawDataCache.getInstance().isCOPPAApplied() ) {
            int age = PetUtils.getUserAge();
            // Age metadata is sent only for a positive age.
            if ( age > 0 ) {
                AdColonyUserMetadata metaData = new AdColonyUserMetadata().setUserAge(age);
                appOptions.setUserMetadata(metaData);
            }
        }

        AdColony.configure(sourceActivity, appOptions, appId, zoneId);
        requestAd();
    }

    void showAfterDelay() {
        // Replaces any earlier pending retry, so at most one delayed show is pending.
        cancelRetry();
        retryCommand = new DelayedCommand(10);
        retryCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                retryCommand = null;
                showIfReady();
            }
        });
        retryCommand.execute();
    }

    @Override
    public void start(BaseActivity currentActivity, VideoAdListener callback) {
        super.start(currentActivity, callback);
        // A cached ad is shown after a DelayedCommand of 10 rather than synchronously.
        if ( interstitialAd != null ) {
            showAfterDelay();
        } else {
            requestAd();
        }
    }
}
