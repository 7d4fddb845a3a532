/*
 * Base for cookie screens that show Tapjoy ad placements. onCreate builds the content and connects
 * to Tapjoy without showing anything. Later, showPlacement either requests content, or defers to
 * the connection: it reconnects if the connection failed, or marks showAfterConnect if it is still
 * connecting, so onConnectSuccess calls showPlacement again. A content request shows a loading
 * dialog and starts a timeout. onContentReady hides both and shows the ad, while a request failure
 * or the timeout hides loading and, if an ad was requested, shows a no-ad alert. Activity results
 * with request code 4 go to BillingHelper.
 */
package com.qualavik.mylittlepet.ui.petpark;

import lib.command.ApiCommand;
import lib.command.Command;
import lib.command.TimerCommand;
import lib.util.AppLog;
import lib.util.BrowserUtil;
import lib.util.DialogUtil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.qualavik.mylittlepet.billing.BillingHelper;
import com.qualavik.mylittlepet.core.UserManager;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

/**
 * 쿠키 정보를 보여주는 Activity의 공통부분 처리
 */
public abstract class BaseCookieActivity extends BaseActivity implements TJPlacementListener {
    /**
     * Set by showPlacement. It gates the no-ad alert, so a failed background connect from onCreate
     * alerts nobody.
     */
    protected boolean adRequested;
    /**
     * Tells onConnectSuccess whether to show placementName. showPlacement raises it when called
     * mid-connection.
     */
    protected boolean showAfterConnect;
    /**
     * Nulled by showNoAdAlert, so an onContentReady arriving after a timeout or failure is
     * ignored.
     */
    TJPlacement placement;
    String placementName;
    TimerCommand timeoutTask;
    protected boolean isResumed;

    protected abstract void readArguments(Bundle args);

    //===============================================================================================
    // 액티비티 life-cycle 처리

    @Override
    protected void onUserDataLoaded(boolean loaded) {
        super.onUserDataLoaded(loaded);

        refreshUi();
    }

    //===============================================================================================
    // 오퍼월 열기

    protected void openOfferwall() {
        startActivity(new Intent(this, OfferwallActivity.class));
    }

    //===============================================================================================
    // 쿠키샵 이용약관 URL 열기

    protected void openAgreement() {
        BrowserUtil.executeUrl(this, getString(R.string.etc_url_agreement));
    }

    //===============================================================================================
    // TapJoy 처리
    
    protected String getTapjoyUserId() {
        // Member uid and the API time offset joined by "_", registered with Tapjoy after each
        // successful connect.
        return UserManager.getInstance().getMemberUid() + "_" + ApiCommand.getTimeOffset();
    }

    protected String getPlacementName() {
        // "tapjoyVideo" maps to "VideoAd"; any other value, including null, maps to "CookieStore".
        if ("tapjoyVideo".equals(placementName))
            return "VideoAd";
        return "CookieStore";
    }

    void showNoAdAlert() {
        placement = null;

        if (adRequested) {
            // The alert is raised from a TimerCommand's completion callback rather than inside the
            // current call.
            TimerCommand cmd = new TimerCommand(1L);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    DialogUtil.showAlertOK(BaseCookieActivity.this,
                            getString(R.string.mycookie_alert_no_tapjoy_ad));
                }
            });
            cmd.execute();
        }

    }

    protected void showLoading() {
        // Dismisses any earlier dialog first, so repeated calls leave only one dialog open.
        hideLoading();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }

    protected void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the reference makes later hideLoading calls no-ops, which lets onTimeout,
            // onContentReady and onDestroy all call it.
            progressDialog = null;
        }
    }

    ProgressDialog progressDialog;

    void startTimeout() {
        // Cancels any pending timeout so only one onTimeout can be outstanding per request.
        cancelTimeout();

        timeoutTask = new TimerCommand(15000L);
        timeoutTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                onTimeout();
            }
        });
        timeoutTask.execute();
    }

    void cancelTimeout() {
        if (timeoutTask != null) {
            // The reference is kept after cancel, so repeated cancelTimeout calls just cancel the
            // same task again.
            timeoutTask.cancel();
        }
    }

    /**
     * Shared by the timer and onRequestFailure, so both paths end the same way.
     */
    void onTimeout() {
        cancelTimeout();

        hideLoading();

        showNoAdAlert();
    }

    // TapJoy 서버 접속이 실패했을 경우에는 '광고 없음' 안내
    enum ConnectState  {
        Connecting, Connected, ConnectFailed
    }

    /**
     * Set to Connecting as soon as connectTapjoy starts; showPlacement branches on it.
     */
    ConnectState connectState;
    protected void connectTapjoy(boolean showPlacement) {
        showAfterConnect = showPlacement;
        if (showPlacement) {
            showLoading();
        }

        connectState = ConnectState.Connecting;
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // Connects with the key from resources and an empty flag table. The two callbacks below
        // update connectState.
        Tapjoy.connect(this, getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectFailure() {
                hideLoading();
                connectState = ConnectState.ConnectFailed;
                showNoAdAlert();
            }

            @Override
            public void onConnectSuccess() {
                connectState = ConnectState.Connected;
                Tapjoy.setUserID(getTapjoyUserId());

                // showPlacement runs again with connectState now Connected, so it creates the
                // placement itself.
                if (showAfterConnect) {
                    hideLoading();
                    showPlacement(placementName);
                }
            }
        });
    }

    //===============================================================================================

    protected abstract void setupContent();

    void showPlacement(String placementName) {
        // 광고 로드 요청
        adRequested = true;
        this.placementName = placementName;

        // placementName is already stored above, so the reconnect's success callback shows the
        // right placement.
        if (connectState == ConnectState.ConnectFailed) {
            connectTapjoy(true);
            return;
        }
        else if (connectState == ConnectState.Connecting) {
            showAfterConnect = true;
            return;
        }

        // This activity is the listener, so results arrive in the TJPlacementListener methods
        // below.
        placement = new TJPlacement(this, getPlacementName(), this);
        placement.requestContent();

        showLoading();
        startTimeout();
    }

    //===============================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is consumed by BillingHelper and never reaches the base class.
        if (requestCode == 4) {
            BillingHelper.getInstance().handleActivityResult(resultCode, requestCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================================================================
    // TJPlacementListener
    
    
    @Override
    public void onContentDismiss(TJPlacement arg0) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "Tapjoy Placement Content dismiss");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // Content ready: loading and timeout are cleared before showing, so the timer cannot raise
        // a no-ad alert over the ad.
        if (placement == null)          // 이미 취소된 요청
            return;

        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "Tapjoy Placement Ready");

        hideLoading();
        cancelTimeout();

        placement.showContent();
    }

    @Override
    public void onContentShow(TJPlacement arg0) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "Tapjoy Placement Content Show");
    }

    //===============================================================================================
    // 액티비티 life-cycle 처리
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setupContent, and the background Tapjoy connect starts only
        // after the content exists.
        setContentView(getLayoutResId());
        readArguments(savedInstanceState);

        setupContent();
        connectTapjoy(false);
    }

    protected abstract int getLayoutResId();

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onPurchaseRequest(TJPlacement arg0, TJActionRequest arg1, String arg2) {
    }

    @Override
    public void onRequestFailure(TJPlacement arg0, TJError error) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "Tapjoy Placement Error : " + error);

        // A failed content request is treated exactly like a timeout.
        onTimeout();
    }

    @Override
    public void onRequestSuccess(TJPlacement arg0) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "Tapjoy Placement Request Success");
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    public void onRewardRequest(TJPlacement arg0, TJActionRequest arg1, String arg2, int arg3) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // TapJoy Activity Tracking Start
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // TapJoy Activity Tracking Stop
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and dismisses the dialog so neither outlives the activity.
        cancelTimeout();
        hideLoading();
        super.onDestroy();
    }

    //===============================================================================================

    protected abstract void refreshUi();
}
