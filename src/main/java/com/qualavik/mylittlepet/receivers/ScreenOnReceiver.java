/*
 * Forwards each broadcast it receives to EventDispatcher as event 17 with no data, and logs the
 * receipt only when logging is enabled.
 */
package com.qualavik.mylittlepet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.util.Logger;

public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Logger.INSTANCE.getCanLog()) Logger.INSTANCE.writeLog("ScreenOnReceiver!!");
		// The intent is not passed on, so event 17 listeners get no extras or action.
		EventDispatcher.INSTANCE.dispatchEvent(17, null);
	}
}
