/*
 * Starts PetService through its companion helper, with null as the second argument, whenever a
 * broadcast arrives, after logging the intent. Nothing is started while MyProfile reports no
 * account, and the intent's action is never checked.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.ui.home.PetService;

import app.command.Command;
import app.command.Command.CommandListener;
import util.Logger;

public class BootCompletedReceiver extends BroadcastReceiver implements CommandListener {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "BootCompletedReceiver onReceive : " + intent.toString());
		
		if (MyProfile.getInstance().hasAccount() == false) return;
		
		PetService.Companion.startService(context, null);
	}

	@Override
	public void onCommandCompleted(Command cmd) {
	}
}
