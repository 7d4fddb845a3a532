/*
 * Schedules and cancels one-shot RTC_WAKEUP alarms through the system AlarmManager. Broadcast
 * alarms all share the action com.qualavik.mylittlepet.ALARM and carry a "cmd" extra naming the
 * job, so their PendingIntents differ only by request code: 12, 13 and 14 for the fixed jobs and
 * the trigger time for pushes. The missed-sound alarm starts PetService with request code 7, and
 * clearMissedSoundAlarm rebuilds that PendingIntent to cancel it. Methods without a Context
 * argument take the shared one from AppState.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.qualavik.mylittlepet.ui.home.PetService;
import util.DateTimeUtils;
import util.Logger;
import util.PrefStore;

public class AlarmScheduler 
{
	static AlarmScheduler instance;
	
	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static AlarmScheduler getInstance() 
    {
    	if (instance == null) {
    		instance = new AlarmScheduler();
    	}
    	return instance;
    }

	public void clearMissedSoundAlarm() 
	{
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "clearMissedSoundAlarm");
		Context context = AppState.getInstance().getContext();
		Intent i = new Intent(context, PetService.class);
		i.setAction("pet.action.missed.sound");

		// Component, action and request code 7 match reserveMissedSoundAlarm, so cancel removes
		// that alarm; if none is pending, cancel does nothing.
		PendingIntent pIntent = PendingIntent.getService(context, 7, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
	}

	public void reserveAppRecovery(Context context, long lDelay)
	{
		if (!MyProfile.getInstance().hasAccount())
			return;
		
		// A stored "isExit" flag of true suppresses the recovery alarm entirely.
		if (PrefStore.getBoolValue(context, "isExit", false))
			return;
		
		// Zero means the default delay: 60000 ms above API 21 and 300000 ms at 21 or below. One
		// branch always overwrites the first 1-minute value.
		if (lDelay == 0)
		{
			long lTimeDelta = 1000L * 60;	// 1 min

			if ( Build.VERSION.SDK_INT > 21)
			{
				lTimeDelta = 1000L * 60;
			}
			else
			{
				lTimeDelta = 5 * 60 * 1000L;
			}
			
			lDelay = lTimeDelta;

		}

		// RTC_WAKEUP takes an epoch time, so the delay is added to now; for example, now + 60000
		// fires one minute later.
		long lNextCheckTime = System.currentTimeMillis() + lDelay;

		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Reserve Recover App Alarm : " + DateTimeUtils.getDateTimeString(lNextCheckTime));

		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "appRecovery");

		// Request code 12 with the same action as reserveGetDailyData, which uses request code 14.
		// Extras do not count when matching, so the distinct request codes keep the two
		// PendingIntents and their alarms apart.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first drops any earlier recovery alarm, so only one stays pending.
		alarm.cancel(pIntent);
		alarm.set(AlarmManager.RTC_WAKEUP, lNextCheckTime, pIntent);
	}

	public void reserveDailyReport(Context context, long lNextCheckTime)
	{
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "dailyReport");
		// lNextCheckTime is already an absolute epoch time. Unlike the recovery and daily-data
		// alarms, no account check gates this one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
		alarm.set(AlarmManager.RTC_WAKEUP, lNextCheckTime, pIntent);
	}

	public void reserveGetDailyData(Context context, long lNextCheckTime)
	{
		if (!MyProfile.getInstance().hasAccount())
			return;

		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Reserve GetDailyData Alarm : " + DateTimeUtils.getDateTimeString(lNextCheckTime));

		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "dailyData");

		// Shares the action with reserveAppRecovery but uses request code 14, so a pending
		// recovery alarm is left in place.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
		alarm.set(AlarmManager.RTC_WAKEUP, lNextCheckTime, pIntent);
	}

	public void reserveMissedSoundAlarm(long lAlarmDelay) 
	{
		// A zero delay becomes 300000 ms. Calling set with the same PendingIntent replaces any
		// missed-sound alarm still pending.
		if (lAlarmDelay == 0) lAlarmDelay = 5 * 60 * 1000L; // five minutes
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "reserveMissedSoundAlarm");

		long lCurTime = System.currentTimeMillis();

		Context context = AppState.getInstance().getContext();
		Intent i = new Intent(context, PetService.class);
		i.setAction("pet.action.missed.sound");
		PendingIntent pIntent = PendingIntent.getService(context, 7, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, lCurTime + lAlarmDelay, pIntent);
	}

	public void reservePushNoti (Intent intent, long reserveAt) 
	{
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Reserved Push Alarm Time : " + DateTimeUtils.getDateTimeString(reserveAt));
		Context context = AppState.getInstance().getContext();
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction("com.qualavik.mylittlepet.ALARM");
		outgoingIntent.putExtra("cmd", "push");

		Bundle pBundle = intent.getExtras();

		// Each extra except "localTime" is copied in its toString() form, so the receiver gets
		// every value back as a string.
		for(String key : pBundle.keySet())
		{	
			// push noti 데이터
			String data = pBundle.get(key).toString();
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE,  "Push Noti Data - " + key + " : " + data);

			if ("localTime".equals(key))
				continue;
			outgoingIntent.putExtra(key, data);
		}

		// The request code is reserveAt cast to int, so pushes at different times normally get
		// separate alarms. Two pushes with the same reserveAt share one PendingIntent, whose
		// extras are overwritten by UPDATE_CURRENT and whose alarm is replaced by cancel-then-set.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, (int)reserveAt, outgoingIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
		alarm.set(AlarmManager.RTC_WAKEUP, reserveAt, pIntent);
	}
}
