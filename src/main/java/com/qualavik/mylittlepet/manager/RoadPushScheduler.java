/*
 * Schedules a repeating local reminder: an AlarmManager broadcast to HelloPetAlarmReceiver,
 * carrying cmd "roadPush", at 20:00 on a day two or five days ahead. handleRoadPushEvent shows one
 * of five random texts through PushNotificationHandler and then schedules the next alarm. The
 * preference "road_noti_time" is the reference time and is written by init only when absent.
 * "road_noti_alarm_time" holds the pending alarm, so repeated scheduling keeps the same date until
 * that date passes. logout cancels the alarm by rebuilding the identical PendingIntent.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;

import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.Logger;
import util.PrefStore;

public class RoadPushScheduler {
	final long dayInterval = 24L * 3600 * 1000;
	final long twoDayInterval = 2 * dayInterval;
	final long fiveDayInterval = 5 * dayInterval;
	
	static RoadPushScheduler inst = null;
	public static RoadPushScheduler getInstance() {
		if (inst == null)
			inst = new RoadPushScheduler();
		return inst;
	}
	
	boolean scheduled;
	
	void scheduleAlarm(long now) {
		long lastTime = PrefStore.getLongValue(AppState.getInstance().getContext(), "road_noti_time", 0L);
		
		Time timeNow = new Time();
		timeNow.set(now);
		
		
		long interval;
		long elapsed = now - lastTime;
		// More than six days since the reference time selects the longer gap; for example, 7 days
		// elapsed gives 5 days, and 3 days elapsed gives 2.
		if (elapsed > 6 * dayInterval)
			interval = fiveDayInterval;
		else
			interval = twoDayInterval;
		
		Time alarmTimeOrg = new Time();
		
		long nextAlarmTime = PrefStore.getLongValue(AppState.getInstance().getContext(), "road_noti_alarm_time", 0L);
		// A stored alarm still in the future is kept, so calls from init or schedule do not push
		// the date back; only a missing or past alarm gets a new date.
		if (nextAlarmTime <= 0L || now >= nextAlarmTime)
			alarmTimeOrg.set(now + interval);
		else
			alarmTimeOrg.set(nextAlarmTime);
		
		
		// The alarm fires at 20:00 on the chosen day
		Time alarmTime = new Time();
		// Only the date of the chosen time is kept: from 23:00, two days ahead lands at 20:00 that
		// day, 45 hours later, while from 21:00 it lands 47 hours later.
		alarmTime.set(0, 0, 20, alarmTimeOrg.monthDay, alarmTimeOrg.month, alarmTimeOrg.year);
		
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_ROAD, "Road Push : " + DateTimeUtils.getDateTimeString(alarmTime.toMillis(false)) + ", Now : " + DateTimeUtils.getDateTimeString(System.currentTimeMillis()));
				
		Context ctx = AppState.getInstance().getContext();
		Intent intent = new Intent(ctx, HelloPetAlarmReceiver.class);
		intent.putExtra("cmd", "roadPush");

		try {
			// The fixed request code 32 and FLAG_UPDATE_CURRENT make each call replace the earlier
			// pending alarm instead of adding a second one; logout relies on the same code and
			// intent to cancel it.
			PendingIntent sender = PendingIntent.getBroadcast(ctx, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, alarmTime.toMillis(false), sender);
			
			// Stored only after the alarm is set, so a failure leaves the previously stored time
			// in place.
			PrefStore.setLongValue(AppState.getInstance().getContext(), "road_noti_alarm_time", alarmTime.toMillis(false));
		} catch (Throwable e) {
		}	
	}

	
	void sendPushNotification(String roadText, String pushMsg) {
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.putExtra("type", "YY");
		intent.putExtra("isNotification", "Y");
		intent.putExtra("menu","masterroad");
		intent.putExtra("message", roadText);
		intent.putExtra("level", "-4");
		
		new PushNotificationHandler(context).newProcessPushNotiMessage(context, intent, null);
	
	}
	
	public void handleRoadPushEvent() {
		// Values 0 to 4 pick a text; any other value sends an empty message.
		int rand = PetUtils.getRandomInt(5);
		if (rand == 0)
			sendPushNotification(PetUtils.getResString(R.string.notice_road_master_1), null);
		else if (rand == 1)
			sendPushNotification(PetUtils.getResString(R.string.notice_road_master_2), null);
		else if (rand == 2)
			sendPushNotification(PetUtils.getResString(R.string.notice_road_master_3), null);
		else if (rand == 3)
			sendPushNotification(PetUtils.getResString(R.string.notice_road_master_4), null);
		else if (rand == 4)
			sendPushNotification(PetUtils.getResString(R.string.notice_road_master_5), null);
		else
			sendPushNotification("", null);
		
		EventDispatcher.getInstance().dispatchEvent(99, null);
		
		// The next alarm is computed from the later of server and device time, which is past the
		// stored alarm time, so a new date is chosen.
		scheduleAlarm(Math.max(ServerTimeUtil.getCurrentServerTime(), System.currentTimeMillis()));
	}
	
	public void init() {
		if (scheduled)
			return;
		
		this.scheduled = true;
		
		long now = System.currentTimeMillis();
		long lastTime = PrefStore.getLongValue(AppState.getInstance().getContext(), "road_noti_time", 0L);
		if (lastTime == 0L)
		{
			PrefStore.setLongValue(AppState.getInstance().getContext(), "road_noti_time", now);
		}
		
		scheduleAlarm(now);
	}
	
	public void logout() {
		if (!this.scheduled)
			return;
		
		this.scheduled = false;
		Context ctx = AppState.getInstance().getContext();
		Intent intent = new Intent(ctx, HelloPetAlarmReceiver.class);
		intent.putExtra("cmd", "roadPush");
		try {
			PendingIntent sender = PendingIntent.getBroadcast(ctx, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

			am.cancel(sender);	
		} catch (Throwable e) {
		}
	}
	
	public void schedule() {
		long lastTime = PrefStore.getLongValue(AppState.getInstance().getContext(), "road_noti_time", 0L);
		// Does nothing until a reference time has been stored, which in this class happens only in
		// init.
		if (lastTime == 0L)
			return;
		
		scheduleAlarm(System.currentTimeMillis());
	}
}
