/*
 * Forwards event 16, with no payload, to the shared EventDispatcher for every broadcast it
 * receives, ignoring the intent and its action.
 */
package com.qualavik.mylittlepet.receivers;

import com.qualavik.appframework.pattern.EventDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConfigChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventDispatcher.INSTANCE.dispatchEvent(16, null);
    }
}
