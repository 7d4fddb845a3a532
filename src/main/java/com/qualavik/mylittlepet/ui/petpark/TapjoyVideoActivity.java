/*
 * Base activity that connects to the Tapjoy SDK on creation and offers two ways to show a video
 * ad. startTapjoyRequest fetches a placement with this activity as its listener, shows a progress
 * dialog and starts a timeout, then shows the content as soon as onContentReady arrives, or an
 * alert on failure or timeout. requestTapjoyVideo instead preloads a placement through its own
 * listener, which only sets videoReady, and a later showTapjoyVideo call shows it. Both paths
 * depend on connectionState: requests made while connecting are remembered and replayed by the
 * connect callback, and requests made after a failed connect start a reconnect.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import util.Dialogs;
import util.Logger;

import java.util.Hashtable;

public abstract class TapjoyVideoActivity extends BaseActivity implements TJPlacementListener {

    /**
     * Set by startTapjoyRequest; requestType chooses the placement name, and requested lets
     * showNoAdAlert raise its alert.
     */
    protected String requestType;
    /**
     * showWhenConnected makes a successful connect call startTapjoyRequest again.
     */
    protected boolean requested, showWhenConnected;
    protected DelayedCommand timeoutCommand;
    /**
     * Placement name from requestTapjoyVideo, held while connecting; the connect callback requests
     * it and then clears it.
     */
    protected String pendingPlacementName;
    protected boolean resumed;
    /**
     * Current placement from either path; showNoAdAlert clears it so a late onContentReady is
     * ignored.
     */
    protected TJPlacement placement;
    /**
     * Set only by the preload listener's onContentReady, and cleared by showTapjoyVideo before it
     * shows anything.
     */
    protected boolean videoReady;

    enum ConnectionState {
        Connecting, Connected, ConnectFailed
    }
    /**
     * initTapjoy, which onCreate calls, sets this to Connecting; the connect callback then sets
     * Connected or ConnectFailed.
     */
    protected ConnectionState connectionState;
    ProgressDialog progressDialog;

    /**
     * Subclass hooks that onCreate runs in order: the layout id for setContentView, then
     * initViews, then setupViews; refreshView runs after user data loads.
     */
    protected abstract int getLayoutId();
    protected abstract void initViews(Bundle savedInstanceState);
    protected abstract void setupViews();
    protected abstract void refreshView();

    protected void openOfferwall()
    {
        Intent intent = new Intent(this, OfferwallActivity.class);
        startActivity(intent);
    }

    void showNoAdAlert()
    {
        // Clearing the placement first makes onContentReady drop content that arrives after a
        // failure; the alert only appears once startTapjoyRequest has run.
        placement = null;
        if (!requested)
            return;

        // The alert is raised from a DelayedCommand's completion callback rather than directly.
        DelayedCommand cmd = new DelayedCommand(1);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                Dialogs.showAlertOK(TapjoyVideoActivity.this, getString(R.string.mycookie_alert_no_tapjoy_ad));
            }
        });
        cmd.execute();
    }

    protected void showProgress()
    {
        // Any earlier dialog is dismissed first, so only one progress dialog is ever tracked.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }

    void startTapjoyRequest(String requestType)
    {
        requested = true;
        this.requestType = requestType;
        // A failed connection reconnects with showWhenConnected set to true, and a connection
        // still in progress just sets the flag; in both cases the connect callback calls this
        // method again with the stored requestType.
        if (connectionState == ConnectionState.ConnectFailed) {
            initTapjoy(true);
            return;
        } else if (connectionState == ConnectionState.Connecting) {
            this.showWhenConnected = true;
            return;
        }
        // user ID 설정
        Tapjoy.setUserID(getTapjoyUserId());

        // This activity is the listener, so onContentReady shows the ad at once, and
        // onRequestFailure or the timeout end in the no-ad alert.
        placement = Tapjoy.getPlacement(getPlacementName(), this);
        placement.requestContent();
        showProgress();

        startTimeout();
    }

    protected boolean showTapjoyVideo() {
        if (Logger.canLog) Logger.writeLog("MainVideo", "showTapjoyVideo");

        if (!videoReady) {
            if (Logger.canLog) Logger.writeLog("MainVideo", "showTapjoyVideo : No Video");
            return false;
        }

        // videoReady is used up before the availability check, so after a false return the caller
        // must preload again with requestTapjoyVideo.
        this.videoReady = false;
        if (!placement.isContentAvailable()) {
            if (Logger.canLog) Logger.writeLog("MainVideo", "showTapjoyVideo : No Video2");
            return false;
        }

        if (Logger.canLog) Logger.writeLog("MainVideo", "showTapjoyVideo : show");

        // Showing ad
        placement.showContent();
        return true;
    }

    void startTimeout()
    {
        cancelTimeout();

        // If this DelayedCommand completes before content or a failure arrives, the request is
        // treated as failed; onContentReady cancels it.
        timeoutCommand = new DelayedCommand(15000);
        timeoutCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                handleRequestFailure();
            }
        });
        timeoutCommand.execute();
    }

    @Override
    protected void onUserDataLoaded(boolean success) {
        super.onUserDataLoaded(success);
        // refreshView runs after the base class has handled the loaded user data, whether or not
        // loading succeeded.
        refreshView();
    }

    void cancelTimeout()
    {
        // Does nothing if no timeout has been started yet.
        if (timeoutCommand == null)
            return;
        timeoutCommand.cancel();
    }

    protected String getTapjoyUserId()
    {
        // The member uid and the API time offset joined by an underscore, for example uid 123 and
        // offset 5 give 123_5; it is set again on each connect and on each startTapjoyRequest.
        return MyProfile.getInstance().getMemberUid() + "_" + ApiRequest.getTimeOffset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billing result
        if (requestCode == 4) {
            InAppBilling.getInstance().handleActivityResult(resultCode, requestCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


    // 광고 창이 사라짐.
    public void onContentDismiss(TJPlacement placement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content dismiss");
    }

    // onContentReady() is called when the content for the placement request is ready to be shown.
    public void onContentReady(TJPlacement placement) {
        // Ignored when showNoAdAlert has cleared the placement after a failure or timeout.
        if (this.placement == null)
            return;

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Ready");

        dismissProgress();
        cancelTimeout();
        // Shows this.placement, which on this path is the placement created in startTapjoyRequest.
        this.placement.showContent();

        AppState.getInstance().trackScreenView("동영상광고");
    }

    // onContentShow() is called after a successful call to showContent()
    public void onContentShow(TJPlacement placement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content Show");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        initViews(savedInstanceState);
        setupViews();

        initTapjoy(false);
    }

    @Override
    protected void onPause() {
        // resumed tells whether the activity is between onResume and onPause.
        this.resumed = false;
        super.onPause();
    }

    // onRequestFailure() is called when a request for a placement
    // has failed.
    public void onRequestFailure(TJPlacement placement, TJError error) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Error : " + error);
        // Uses the same failure handling as the timeout: cancel the timer, drop the progress
        // dialog and possibly show the alert.
        handleRequestFailure();
    }

    // onRequestSuccess() is called when a request for a placement
    // has succeeded.
    public void onRequestSuccess(TJPlacement placement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Request Success");
    }

    @Override
    protected void onResume() {

        this.resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Activity start and stop are forwarded to the Tapjoy SDK.
        Tapjoy.onActivityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending timeout and closes the progress dialog so neither outlives the
        // activity.
        cancelTimeout();
        dismissProgress();
        super.onDestroy();
    }

    protected String getPlacementName()
    {
        String name;
        // tapjoyVideo maps to VideoAd; any other value, null included, maps to CookieStore.
        if ("tapjoyVideo".equals(requestType)) {
            name = "VideoAd";
        } else {
            name = "CookieStore";
        }
        return name;
    }

    /**
     * Protected hook called when preloaded content is dismissed; the base version only logs.
     */
    protected void handleVideoDismissed()
    {
        if (Logger.canLog) Logger.writeLog("MainVideo", "handleOnTapjoyVideoDismissed");
    }

    protected void handleVideoReady()
    {
        if (Logger.canLog) Logger.writeLog("MainVideo", "handleOnTapjoyVideoReady");
    }

    /**
     * Reached both from the timeout and from onRequestFailure.
     */
    void handleRequestFailure()
    {
        cancelTimeout();
        dismissProgress();
        showNoAdAlert();
    }

    protected void dismissProgress()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void initTapjoy(boolean showWhenConnected)
    {
        if (Logger.canLog) Logger.writeLog("MainVideo", "initTapjoy : " + showWhenConnected);
        this.showWhenConnected = showWhenConnected;
        if (showWhenConnected)
            showProgress();
        connectionState = ConnectionState.Connecting;
        RawDataCache rawdataCache = RawDataCache.getInstance();
        // The SDK is told whether the user's age is under the COPPA age only when the cached data
        // applies COPPA.
        if (rawdataCache.isCOPPAApplied())
        {
            Tapjoy.belowConsentAge((PetUtils.getUserAge() < PetUtils.getCOPPAAge()));
        }
        // No connect flags are passed.
        Hashtable<String, Object> connectFlags = new Hashtable();
        Tapjoy.connect(this, getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectFailure() {
                if (Logger.canLog) Logger.writeLog("MainVideo", "initTapjoy : onConnectFailure");
                dismissProgress();
                // A failed connect is remembered so the next request reconnects; the alert only
                // shows if startTapjoyRequest was called.
                connectionState = ConnectionState.ConnectFailed;
                showNoAdAlert();
            }

            @Override
            public void onConnectSuccess() {
                if (Logger.canLog) Logger.writeLog("MainVideo", "initTapjoy : onConnectSuccess");
                connectionState = ConnectionState.Connected;
                Tapjoy.setUserID(getTapjoyUserId());
                // A pending preload takes priority over a pending startTapjoyRequest. The progress
                // dialog shown by initTapjoy(true) is dismissed before startTapjoyRequest shows
                // its own.
                if (pendingPlacementName != null) {
                    requestTapjoyVideo(pendingPlacementName);
                    pendingPlacementName = null;
                } else if (TapjoyVideoActivity.this.showWhenConnected) {
                    dismissProgress();
                    startTapjoyRequest(requestType);
                }
            }
        });
    }

    protected boolean isVideoReady() { return videoReady; }

    protected void requestTapjoyVideo(String placementName)
    {
        if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo");

        // While connecting, only the latest placement name is kept, and the connect callback
        // requests it.
        if (connectionState == ConnectionState.Connecting)
        {
            pendingPlacementName = placementName;
            if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : Connecting");
            return;
        }
        if (connectionState == ConnectionState.ConnectFailed)
        {
            if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : Reconnect");
            // After a failed connect the name is kept and a reconnect starts without a progress
            // dialog.
            pendingPlacementName = placementName;
            initTapjoy(false);
            return;
        }
        if (connectionState == ConnectionState.Connected)
        {
            if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : New Placement");
            // This separate listener replaces the activity's callbacks for the preloaded
            // placement, so content is not shown automatically and failures raise no alert.
            placement = Tapjoy.getPlacement(placementName, new TJPlacementListener() {
                // Called when the placement has been clicked.
                public void onClick(TJPlacement placement) {
                }

                // Called when the placement content request fails.
                public void onRequestFailure(TJPlacement placement, TJError error) {
                    if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : onRequestFailure - " + error.message);
                }

                // Called when the placement content request has succeeded.
                public void onRequestSuccess(TJPlacement placement) {
                    if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : onRequestSuccess");
                }

                // Called when the placement has content ready to be shown to the user.
                public void onContentReady(TJPlacement placement) {
                    if (Logger.canLog) Logger.writeLog("MainVideo", "requestTapjoyVideo : onContentReady");
                    // videoReady is set from a DelayedCommand with delay 0, and the update is
                    // skipped if the activity has been destroyed by then.
                    DelayedCommand dcmd = new DelayedCommand(0);
                    dcmd.setOnCommandResult(new Command.CommandListener() {
                        @Override
                        public void onCommandCompleted(Command cmd) {
                            if (destroyed) return;
                            videoReady = true;
                            handleVideoReady();
                        }
                    });
                    dcmd.execute();
                }

                // Called when the placement content is dismissed.
                public void onContentDismiss(TJPlacement placement) {
                    handleVideoDismissed();
                }

                // Called when the placement content is shown to the user.
                public void onContentShow(TJPlacement placement) {
                }

                public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                                              String productId) {
                }

                public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                            String itemId, int quantity) {
                }
            });
            placement.requestContent();
        }
    }

    /**
     * Empty overrides that complete the TJPlacementListener interface for the startTapjoyRequest
     * path.
     */
    @Override
    public void onClick(TJPlacement placement) {
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
    }
}
