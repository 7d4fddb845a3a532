/*
 * Emits call-state events using the state read from TelephonyManager, not from the intent. Event
 * 11 carries TRUE when a call starts ringing or goes off-hook without ringing, and FALSE on every
 * return to idle. A call that rang and then went idle triggers an absent-call notification. That
 * path looks up the caller with ContactLookupTask, stores the result as the last call contact,
 * waits 2 seconds and dispatches event 12, checking the "setting.noti.absent_noti" preference
 * before and after the wait. simulate drives the same paths without a broadcast.
 */
package com.qualavik.mylittlepet.ui.receivers;

import com.qualavik.mylittlepet.commands.PetContact;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.c.ContactLookupTask;

import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Logger;
import util.PrefStore;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Static fields hold the call's state across separate broadcasts and receiver instances.
	 */
	static boolean ringing = false;
	static String incomingNumber;

	static void sendAbsentNotification() {
		String sNoti = PrefStore.getConfigString(AppState.getInstance().getContext(), "setting.noti.absent_noti", "0");
		if ("1".equals(sNoti) == false) return;
		
		ContactLookupTask task = new ContactLookupTask(incomingNumber);
		task.setOnCommandResult(new CommandListener() {
			
			@Override
			public void onCommandCompleted(Command cmd) {
				final PetContact c = ((ContactLookupTask)cmd).getContact();
				ContactLookupTask.setLastCallContact(c);
				DelayedCommand delay = new DelayedCommand(2000);
				delay.setData(c);
				delay.setOnCommandResult(new CommandListener() {

					@Override
					public void onCommandCompleted(Command cmd) {
						// The preference is checked again after the 2-second wait, so turning it
						// off during the wait suppresses event 12.
						String sNoti = PrefStore.getConfigString(AppState.getInstance().getContext(), "setting.noti.absent_noti", "0");
						if ("1".equals(sNoti) == false) return;
						EventDispatcher.getInstance().dispatchEvent(12, cmd.getData());
					}
				});
				delay.execute();
			}
		});
		task.execute();
	}
	
	public static void simulate(String sNumber, boolean bAbsent) {
		incomingNumber = sNumber;
		if (bAbsent) {
			sendAbsentNotification();
		} else {
			EventDispatcher.getInstance().dispatchEvent(11, Boolean.TRUE);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int nState = tm.getCallState();
		
		switch (nState) {
		case TelephonyManager.CALL_STATE_RINGING:
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A repeated ringing broadcast without a number keeps the number already captured. A
			// null number is stored only when this is the first ringing broadcast.
			if (number != null || !ringing) incomingNumber = number;
			ringing = true;
			if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Ringing~~");
			EventDispatcher.getInstance().dispatchEvent(11, Boolean.TRUE);
			break;
			
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// An answered call only clears the flag. Event 11 TRUE was already sent when the call
			// started ringing, so it is not sent again.
			if (ringing) {
				ringing = false;
				if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Accepted!!");
			} else {
				EventDispatcher.getInstance().dispatchEvent(11, Boolean.TRUE);
			}
			break;

		case TelephonyManager.CALL_STATE_IDLE:
			// Going from ringing straight to idle counts as a missed call. Event 11 FALSE is still
			// dispatched afterwards in every case.
			if (ringing) {
				ringing = false;
				if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Missed Call!!");
				sendAbsentNotification();
			}
			EventDispatcher.getInstance().dispatchEvent(11, Boolean.FALSE);
			break;
		}
	}
	
}
