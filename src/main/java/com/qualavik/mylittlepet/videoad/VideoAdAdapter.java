package com.qualavik.mylittlepet.videoad;

import android.content.Intent;

import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayCommand;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.applepiebase.ApplepieProtocolHandler;
import com.qualavik.mylittlepet.base.BaseAppActivity;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.util.NetUtil;

/**
 * Base for video ad networks. A session runs from start to close, and active plus resultFired ensure
 * the listener gets at most one result per session.
 */
public abstract class VideoAdAdapter {
    protected Command timeoutCommand;
    protected Command resultCommand;
    protected BaseAppActivity activity;
    protected VideoAdAdapterListener listener;
    protected String extParam;
    protected boolean resultFired;

    protected void cancelResultCommand() {
        if ( resultCommand == null )
            return;
        resultCommand.cancel();
        resultCommand = null;
    }

    /**
     * Delivered through a DelayedCommand, and a newer call replaces a pending one. The result is
     * always a failure; the tag (1 for true) only becomes the second argument of handleAdResult.
     */
    protected void delayError(boolean result) {
        cancelResultCommand();
        resultCommand = new DelayCommand(1).tag(result?1:0).listener(cmd -> {
            resultCommand = null;
            handleAdResult(false, cmd.getTag() == 1);
        }).execute();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * Ends the session. The listener is dropped and pending timeout and result commands are
     * cancelled, so late callbacks reach no one.
     */
    public void close() {
        activity = null;
        listener = null;
        active = false;
        cancelTimeoutCommand();
        cancelResultCommand();
    }

    boolean active;

    public boolean isStarted() {
        return active;
    }

    public void setActivity(BaseAppActivity activity) {
        this.activity = activity;
    }

    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }

    void deliverResult(boolean result, boolean networkFail) {
        if ( !result && !networkFail ) {
            // 실패 원인이 없으면 인터넷 연결 상태로 네트워크 실패 여부를 판단한다.
            networkFail = !NetUtil.INSTANCE.isInternetConnected(AppInstance.INSTANCE.getContext());
        }
        // Set before the listener runs, so a handleAdResult re-entered from the callback delivers
        // nothing.
        resultFired = true;
        if ( listener != null ) {
            listener.onVideoAdResult(result, networkFail);
        }
    }

    protected void handleAdResult(boolean result, boolean networkConnected) {
        // Only the first finish of an active session counts.
        if (active && !resultFired) {
            deliverResult(result, networkConnected);
            if(result) {
                AnalyticsManager.INSTANCE.reportScreen("동영상광고");
            }
            // close clears active, so subclass callbacks arriving later see active as false.
            close();
        }
    }

    protected void cancelTimeoutCommand() {
        if ( timeoutCommand == null )
            return;
        timeoutCommand.cancel();
        timeoutCommand = null;
    }

    protected void startTimeout() {
        cancelTimeoutCommand();

        // The session fails if no result arrives before this fires. close cancels it.
        timeoutCommand = new DelayCommand(10*1000).listener(cmd -> handleAdResult(false, false)).execute();
    }

    public void start(BaseAppActivity currentActivity, VideoAdAdapterListener callback) {
        activity = currentActivity;
        listener = callback;
        active = true;
        // Reset so the new session can deliver a result again.
        resultFired = false;
        startTimeout();
    }

    public void start(BaseAppActivity currentActivity, VideoAdAdapterListener callback, String strPlacementId) {
        extParam = strPlacementId;
        start(currentActivity, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void notifyNeedRefresh() {
        // 광고 갱신 필요 이벤트
        EventDispatcher.INSTANCE.dispatchEvent(83, null);
    }

    public String getAdUserId() {
        if (extParam == null) {
            // Member uid plus time offset, joined by "_", with "_" and extParam appended when
            // one is set.
            return MyProfile.INSTANCE.getMemberUid() + "_" + ApplepieProtocolHandler.Companion.getTimeOffset();
        }

        return MyProfile.INSTANCE.getMemberUid() + "_" + ApplepieProtocolHandler.Companion.getTimeOffset() + "_" + extParam;
    }

    public abstract void init(BaseAppActivity sourceActivity, String extParam);

    public abstract String getName();
}
