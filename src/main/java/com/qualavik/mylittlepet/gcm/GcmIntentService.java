/*
 * Processes GCM intents that GcmBroadcastReceiver forwards, on the IntentService worker thread,
 * and ignores any intent that has no action. Message intents are posted to a static Handler. The
 * Handler calls showPushNotification on the instance that the constructor stored. That method
 * builds a PushNotificationHandler with the application context, which renders the push.
 */
package com.qualavik.mylittlepet.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qualavik.mylittlepet.push.PushNotificationHandler;

/**
 * GCM Message intent 리시버
 * GcmBroadcastReceiver가 받은 메시지를 처리한다.
 */
public class GcmIntentService extends IntentService
{
	final String tag = "GcmIntentService"; 
	
	static GcmIntentService instance = null;
	
	public GcmIntentService() {
		super("GcmIntentService");
		
		// Each construction overwrites this field, so the static handler always uses the latest
		// service object.
		instance = this;
	}
	
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			instance.showPushNotification((Intent)msg.obj); 
		}
	};
	
	private void handleRegistration(Intent intent)
	{
	}
	
	void showPushNotification(Intent intent) {
		Context context = getApplicationContext();
		PushNotificationHandler processor = new PushNotificationHandler(context);
		processor.newProcessPushNotiMessage(context, intent, null);
	}

	/**
	 * This method should be call when receives action MESSAGE_RECEIVE or action REGISTRATION
	 * response intent ("com.google.android.c2dm.intent.RECEIVE", "com.google.android.c2dm.intent.REGISTRATION")
	 * 
	 * @param intent intent received
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null) {
			// action : com.google.android.c2dm.intent.RECEIVE
			// action : com.google.android.c2dm.intent.REGISTRATION
			String action = intent.getAction();
			if(action == null) {
				return;
			}
			
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) 
			{
				handleRegistration(intent);
			}
			else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) 
			{
				// The intent travels as the message's obj field. The what code 0 is never checked
				// by handleMessage.
				handler.sendMessage(handler.obtainMessage(0, intent)); 
			}
		}
	}
}
