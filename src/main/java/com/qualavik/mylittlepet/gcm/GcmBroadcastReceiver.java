/*
 * Hands every broadcast it receives to GcmIntentService in this package, redirecting only the
 * target.
 */
package com.qualavik.mylittlepet.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * GCM Broadcast receiver.
 * 받은 메시지를 GcmIntentService로 전달한다.
 * @see GcmIntentService
 *
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// setComponent changes and returns the same intent, so its action and extras reach the
		// service intact.
		context.startService(intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
    }
}
