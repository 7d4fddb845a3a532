/*
 * Forwards each broadcast it receives to the shared event dispatcher as event 24, after an
 * optional log line.
 */
package com.qualavik.mylittlepet.receivers;

import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The log line is written only while the logger allows logging; the dispatch below runs
        // either way.
        if (Logger.INSTANCE.getCanLog())
            Logger.INSTANCE.writeLog("UserPresentReceiver!!");

        // Every broadcast is logged, then dispatched as event 24 with no payload.
        EventDispatcher.INSTANCE.dispatchEvent(24, null);
    }
}
