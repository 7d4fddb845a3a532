/*
 * Reloads the app list on the shared AppConfig instance whenever any registered broadcast arrives,
 * ignoring the intent's contents.
 */
package com.qualavik.mylittlepet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.global.AppConfig;

public class AppInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppConfig.INSTANCE.reloadAppList();
	}
}
