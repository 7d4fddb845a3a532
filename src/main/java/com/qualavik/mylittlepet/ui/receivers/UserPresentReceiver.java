package com.qualavik.mylittlepet.ui.receivers;

import lib.command.EventDispatcher;
import lib.util.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "UserPresentReceiver!!");

        // Every broadcast is logged, then dispatched as event 24 with no payload.
        EventDispatcher.getInstance().dispatchEvent(24, null);
    }
}
