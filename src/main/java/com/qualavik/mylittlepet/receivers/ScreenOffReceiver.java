/*
 * Forwards every broadcast it receives to the shared EventDispatcher as event 16 with a null
 * payload, without reading the context or intent.
 */
package com.qualavik.mylittlepet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.appframework.pattern.EventDispatcher;

public class ScreenOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		EventDispatcher.INSTANCE.dispatchEvent(16, null);
	}
}
