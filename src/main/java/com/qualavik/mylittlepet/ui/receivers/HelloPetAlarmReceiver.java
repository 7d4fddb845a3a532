/*
 * Dispatches alarm broadcasts by their "cmd" string extra to the matching manager or local
 * handler; a missing or unknown command does nothing. The "dailyReport" command records a report
 * at most once per 24 hours of server time and always reserves its next check through
 * AlarmScheduler. The "zero" command sends chance notifications and re-arms its noon alarm, but
 * only when an account exists. The notification helpers build intents carrying the same extras as
 * a push message and pass them to PushNotificationHandler.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.format.Time;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AlarmScheduler;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.InteractiveManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NewsFeedManager;
import com.qualavik.mylittlepet.manager.RoadPushScheduler;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.StreetPetManager;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.ui.home.DailyDataManager;
import com.qualavik.mylittlepet.ui.home.PetService;

import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.Logger;
import util.PrefStore;

public class HelloPetAlarmReceiver extends BroadcastReceiver {

	public static void checkDailyReport(Context context) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkDailyReport");
		long currentTime = ServerTimeUtil.getCurrentServerTime();
		long lastStoredTime = PrefStore.getConfigLong(context, "LastDailyReportTime", 0);
		// With nothing stored yet (0), this test passes, so the first call reports.
		if (currentTime >= lastStoredTime + 86400000L) {
			AppState.getInstance().trackScreenView("DailyReport");
			PrefStore.setConfigLong(context, "LastDailyReportTime", currentTime);
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Daily Report!!");
		}
		// lastStoredTime still holds the value read before any report, so the next time is
		// computed from the old mark. If nothing was stored, the next report is set a full day
		// from now.
		if (lastStoredTime == 0) lastStoredTime = currentTime;

		long nextReportTime = lastStoredTime + 86400000L;
		// Worked example: stored time T, now T+25h. A report is stored at now, but T+24h is
		// already past, so the next time becomes now+60s. That later call sees less than a day
		// since the new mark and schedules now+24h.
		if (nextReportTime < currentTime) nextReportTime = currentTime + 60000L;
		// The extra minute puts the alarm past the 24-hour mark, so the >= test passes when the
		// alarm fires. The server time is converted to device time because AlarmScheduler works on
		// the device clock.
		AlarmScheduler.getInstance().reserveDailyReport(context, ServerTimeUtil.convertServerToDeviceTime(nextReportTime + 60000L));
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Next Daily Report Time : " + DateTimeUtils.getDateTimeString(nextReportTime));
	}

	public static void reserveZeroTimeEvent(Context context) {
		long now = System.currentTimeMillis();
		Time time = new Time();
		time.set(now);
		
		// set time 12:00
		time.set(0, 0, 12, time.monthDay, time.month, time.year);
		long trigger = time.toMillis(false);
		// If it is already past noon (for example at 15:00), the alarm moves to noon tomorrow.
		if (trigger < now) trigger += 86400000L;

		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "zero");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Using the same request code 31 with FLAG_UPDATE_CURRENT, then cancelling before set,
		// leaves exactly one pending zero alarm.
		manager.cancel(pendingIntent);
		manager.set(AlarmManager.RTC, trigger, pendingIntent);
	}
	
	void handleNewCheck() {
		NewsFeedManager.getInstance().checkReload(false);
	}
	
	void processPushMessage(Intent intent) {
		Context context = AppState.getInstance().getContext();
		PushNotificationHandler pg = new PushNotificationHandler(context);
		pg.newProcessPushNotiMessage(context, intent, null);
	}
	
	void handleZeroEvent() {
		if (MyProfile.getInstance().hasAccount() == false) return;
		
		long currentTime = ServerTimeUtil.getCurrentServerTime();
		if (MyProfile.getProfile().isShowPackage()) {
			long packageBeginDate = MyProfile.getProfile().getPackageBeginDate();
			// The package notification fires only when this event lands within the first 24 hours
			// after the package begin date.
			if (currentTime >= packageBeginDate && currentTime < packageBeginDate + 86400000L) {
				sendChancePackageNoti();
			}
		}
		
		if (MyProfile.getProfile().isPetChance2Avail()) sendPetChance2Noti();
		// The next noon alarm is reserved only on this path. Returning early for a missing account
		// leaves no zero alarm scheduled.
		HelloPetAlarmReceiver.reserveZeroTimeEvent(AppState.getInstance().getContext());		
	}
	
	void sendChancePackageNoti() {
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.putExtra("type", "XP");
		intent.putExtra("level", "3");
		intent.putExtra("notiType", "GCM");
		intent.putExtra("target", "5");
		intent.putExtra("menu", "cookie");
		intent.putExtra("isNotification", "Y");

		String sName = MyProfile.getProfile().getNickname(false);
		// The nickname is formatted into the localized message template.
		intent.putExtra("message", String.format(context.getString(R.string.mycookie_ui_chance_package), sName));
		
		PushNotificationHandler pg = new PushNotificationHandler(context);
		pg.newProcessPushNotiMessage(context, intent, null);
	}

	void sendPetChance2Noti() {
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.putExtra("type", "XC");
		intent.putExtra("level", "4");
		intent.putExtra("notiType", "GCM");
		intent.putExtra("isNotification", "Y");

		// The pet named in the message comes from the profile's pc2 reward id, resolved through
		// ObjResourceManager.
		String sName = ObjResourceManager.getInstance().getPetName(MyProfile.getProfile().getPc2Reward());
		intent.putExtra("message", String.format(context.getString(R.string.mycookie_ui_chance_pet_chance_2), sName));
		
		PushNotificationHandler pg = new PushNotificationHandler(context);
		pg.newProcessPushNotiMessage(context, intent, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		String cmd = intent.getStringExtra("cmd");
		if ("dailyReport".equals(cmd)) {
			checkDailyReport(context);
		} else if ("recoverApp".equals(cmd)) {
			AlarmScheduler.getInstance().reserveAppRecovery(context, 0);
		} else if ("newCheck".equals(cmd)) {
			handleNewCheck();
		} else if ("push".equals(cmd)) {
			processPushMessage(intent);
		} else if ("dailyData".equals(cmd)) {
			DailyDataManager.startCheck();
		} else if ("street".equals(cmd)) {
			StreetPetManager.getInstance().tryVisitPet(false, null);
		} else if ("syncHeart".equals(cmd)) {
			HeartManager.getInstance().syncCount(true);
		} else if ("chance".equals(cmd)) {
			ChanceManager.getInstance().handleChanceEvent(intent);
		} else if ("roadPush".equals(cmd)) {
			RoadPushScheduler.getInstance().handleRoadPushEvent();
		} else if ("zero".equals(cmd)) {
			handleZeroEvent();
		} else if ("check!".equals(cmd)) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "handleConditionSchedule");
			ExclamationManager.getInstance().checkExclamation(System.currentTimeMillis());
		} else if ("show!".equals(cmd)) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "handleConditionNotiSchedule");
			Time now = new Time();
			now.setToNow();
			// Event 76 is dispatched only at or after 18:00 local time. Earlier alarms are only
			// logged.
			if (now.hour >= 18) {
				EventDispatcher.getInstance().dispatchEvent(76, null);
			} else {
				if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "Time Error : " + now.hour);
			}
		} else if ("interactive".equals(cmd)) {
			InteractiveManager.getInstance().handleInteractiveSchedule();
		} else if ("popup".equals(cmd)) {
			// If the stored "isExit" flag is set, the popup is shown through PetService and the
			// flag is cleared only after the service starts. A start failure is logged and the
			// flag stays set. Otherwise event 76 is dispatched in-process with the same data.
			if (PrefStore.getBoolValue(context, "isExit", false)) {
				Intent serviceIntent = new Intent(context, PetService.class);
				serviceIntent.setAction("pet.action.show.exclamation");
				serviceIntent.putExtra("data", (Parcelable) intent.getParcelableExtra("data"));
				try {
					context.startService(serviceIntent);
					PrefStore.setBoolValue(context, "isExit", false);
				} catch (Throwable tr) {
					if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "Popup service start failed : " + tr);
				}
			} else {
				EventDispatcher.getInstance().dispatchEvent(76, intent.getParcelableExtra("data"));
			}
		}
	}
}
