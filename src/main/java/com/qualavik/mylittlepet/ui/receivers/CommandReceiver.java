/*
 * Routes broadcast commands to PetService in one of two ways. If a "uiCmd" extra is present, it is
 * passed straight to handleExCmd. Otherwise every extra is copied into a "pet.action.test.cmd"
 * service intent. Intents with no extras are dropped.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualavik.mylittlepet.ui.home.PetService;

import util.Logger;

import java.util.Iterator;

public class CommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		Bundle param = intent.getExtras();
		if (param == null) return;

		if (Logger.canLog) Logger.writeLog(Logger.TAG_CMD, "CommandReceiver : " + intent.toString());
		String cmdName = intent.getStringExtra("uiCmd");
		if (cmdName != null) {
			PetService.Companion.handleExCmd(cmdName);
			return;
		}

		Iterator<String> iter = param.keySet().iterator();
		Intent newIntent = new Intent(context, PetService.class);
		newIntent.setAction("pet.action.test.cmd");
		while (iter.hasNext()) {
			String key = iter.next();
			// Each value is read back with getStringExtra, so any extra that is not a String
			// reaches the service as null.
			newIntent.putExtra(key, intent.getStringExtra(key));
		}
		context.startService(newIntent);
	}
}
