package com.qualavik.mylittlepet.ads;

import android.content.Intent;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.NetworkUtil;

/**
 * Base for video ad networks. A session runs from start to close, and active plus adShown ensure
 * the listener gets at most one result per session.
 */
public abstract class  AdNetwork {
    protected DelayedCommand timeoutCommand;
    protected DelayedCommand resultCommand;
    protected BaseActivity activity;
    protected VideoAdListener listener;
    protected String placementId;
    protected boolean adShown;

    public interface VideoAdListener {
        void onVideoAdResult(boolean success, boolean networkFail);
    }

    protected void cancelResultCommand() {
        if ( resultCommand == null )
            return;
        resultCommand.cancel();
        resultCommand = null;
    }

    /**
     * Delivered through a DelayedCommand, and a newer call replaces a pending one. The result is
     * always a failure; the tag (1 for true) only becomes the second argument of finishAd.
     */
    protected void postResult(boolean result) {
        cancelResultCommand();
        resultCommand = new DelayedCommand(1);
        resultCommand.setTag(result?1:0);
        resultCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                resultCommand = null;
                finishAd(false, cmd.getTag() == 1);
            }
        });
        resultCommand.execute();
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

    void deliverResult(boolean result, boolean networkFail) {
        if ( !result && !networkFail ) {
            // 실패 원인이 없으면 인터넷 연결 상태로 네트워크 실패 여부를 판단한다.
            networkFail = !NetworkUtil.isInternetConnected(AppState.getInstance().getContext());
        }
        // Set before the listener runs, so a finishAd re-entered from the callback delivers
        // nothing.
        adShown = true;
        if ( listener != null ) {
            listener.onVideoAdResult(result, networkFail);
        }
    }

    protected void finishAd(boolean result, boolean networkConnected) {
        // Only the first finish of an active session counts.
        if (active && !adShown) {
            deliverResult(result, networkConnected);
            if(result) {
                MyProfile.getUserActionData().setVideoAdPlayResult(true);
                AppState.getInstance().trackScreenView("동영상광고");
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
        timeoutCommand = new DelayedCommand(10*1000);
        timeoutCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                finishAd(false, false);
            }
        });
        timeoutCommand.execute();
    }

    public void start(BaseActivity currentActivity, VideoAdListener callback) {
        activity = currentActivity;
        listener = callback;
        active = true;
        // Reset so the new session can deliver a result again.
        adShown = false;
        startTimeout();
    }

    public void start(BaseActivity currentActivity, VideoAdListener callback, String strPlacementId) {
        placementId = strPlacementId;
        start(currentActivity, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void notifyNeedRefresh() {
        // 광고 갱신 필요 이벤트
        EventDispatcher.getInstance().dispatchEvent(83, null);
    }

    public String getAdUserId() {
        if (placementId == null) {
            // Member uid plus time offset, joined by "_", with "_" and placementId appended when
            // one is set.
            return MyProfile.getInstance().getMemberUid() + "_" + ApiRequest.getTimeOffset();
        }

        return MyProfile.getInstance().getMemberUid() + "_" + ApiRequest.getTimeOffset() + "_" + placementId;
    }

    public abstract void init(BaseActivity sourceActivity, String placementId);

    public abstract String getName();
}
