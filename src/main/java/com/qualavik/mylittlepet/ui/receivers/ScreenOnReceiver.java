package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.command.EventDispatcher;
import util.Logger;

public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "ScreenOnReceiver!!");
		EventDispatcher.getInstance().dispatchEvent(17, null);
	}
}
