/*
 * Shows Tapjoy placement content through the AdNetwork interface. init sets the COPPA consent flag
 * and connects with the key from resources. Connect success calls showOrRequest, and connect
 * failure posts a failed result when a session is active. start calls showOrRequest once
 * connected, runs init again after a failed connect, and otherwise waits for the pending connect.
 * showOrRequest shows a cached placement after a delay or requests content. onContentReady caches
 * the placement and schedules a short delayed show. A request that finishes with no content posts
 * a result of true. Dismissal requests the next content and asks listeners to refresh.
 */
package com.qualavik.mylittlepet.ads;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.Command;
import app.command.DelayedCommand;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyAd extends AdNetwork implements TJPlacementListener {
    String placementName;
    TJPlacement placement;
    /**
     * Holds only the command from showAfterDelay; scheduleShowContent's command is not stored, so
     * cancelShowCommand cannot stop it.
     */
    DelayedCommand showCommand;
    boolean connected;
    boolean connectFailed;
    /**
     * Keeps content requests from overlapping; set in requestContent2 and cleared by each request
     * callback and by finishAd.
     */
    boolean requesting;

    public TapjoyAd(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public String getName() {
        return "Tapjoy";
    }

    @Override
    public void close() {
        super.close();
        cancelShowCommand();
    }

    @Override
    protected void finishAd(boolean result, boolean networkConnected) {
        requesting = false;
        super.finishAd(result, networkConnected);
    }

    boolean showContent() {
        if ( !active )
            return false;
        if ( placement != null ) {
            // The placement is nulled after showing so it cannot be shown twice.
            placement.showContent();
            placement = null;
            finishAd(true, false);
        } else {
            // With nothing cached, a new request starts, and true is still returned because the
            // session is active.
            requestContent2();
        }
        return true;
    }

    void cancelShowCommand() {
        if ( showCommand == null )
            return;
        showCommand.cancel();
        showCommand = null;
    }

    void scheduleShowContent() {
        // Short delay of 1 before showing content that has just become ready.
        DelayedCommand delayCmd = new DelayedCommand(1);
        delayCmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                showContent();
            }
        });
        delayCmd.execute();
    }

    @Override
    public void init(final BaseActivity sourceActivity, String placementId) {
        this.placementId = placementId;

        // No connect flags are set.
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        if ( RawDataCache.getInstance().isCOPPAApplied() ) {
            Tapjoy.belowConsentAge(PetUtils.getUserAge() < PetUtils.getCOPPAAge());
        }
        Tapjoy.connect(sourceActivity, sourceActivity.getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                connected = true;
                connectFailed = false;
                showOrRequest();
            }

            @Override
            public void onConnectFailure() {
                connectFailed = true;
                if (active) {
                    // connectFailed lets a later start retry the connection through init.
                    postResult(false);
                }
            }
        });
    }

    void showOrRequest() {
        // A cached placement is only shown while active; otherwise it stays for the next start.
        if (placement != null) {
            if (active) {
                showAfterDelay();
            }
            return;
        }

        requestContent2();
    }

    void requestContent2() {
        if ( requesting )
            return;

        // Set before requesting so that repeated calls from showContent, start or dismissal do not
        // stack requests.
        requesting = true;
        Tapjoy.setUserID(getAdUserId());
        // The returned placement is not kept; the placement field is filled only in
        // onContentReady.
        TJPlacement p1 = Tapjoy.getPlacement(placementName, TapjoyAd.this);
        p1.requestContent();
    }

    void showAfterDelay() {
        cancelShowCommand();

        showCommand = new DelayedCommand(10);
        showCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                showCommand = null;
                showContent();
            }
        });
        showCommand.execute();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // When content is available, onContentReady clears requesting and shows it; only the
        // no-content case is handled here.
        if( ! tjPlacement.isContentAvailable() ) {
            requesting = false;
            if ( active && !adShown) {
                postResult(true);
            }
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        requesting = false;
        if ( active && !adShown) {
            postResult(false);
        }
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        requesting = false;
        placement = tjPlacement;
        // Content arriving after an ad was shown, or outside a session, stays cached for the next
        // start.
        if ( !adShown && active ) {
            scheduleShowContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        // Preloads the next content as soon as the current one is dismissed.
        requestContent2();
        notifyNeedRefresh();
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    public void onClick(TJPlacement tjPlacement) {

    }

    @Override
    public void start(BaseActivity currentActivity, VideoAdListener callback) {
        super.start(currentActivity, callback);
        if (connected) {
            showOrRequest();
        } else if (connectFailed) {
            init(currentActivity, placementId);
        }
    }
}
