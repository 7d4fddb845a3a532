/*
 * Decides when a timed interactive balloon may appear and sets alarms for those moments. Each day
 * has three windows, opening at 8, 12 and 17 o'clock shifted by one pseudo-random offset of under
 * two hours; the offset is derived from the date and member uid. reschedule sets an alarm for the
 * next window opening, and getCurrentBalloon creates a balloon when called inside a window. A
 * balloon stays current for BALLOON_DURATION from its time. expireCurrentBalloon clears it and
 * keeps skipped ones in a two-entry history, which getResIndex and the same-window check consult.
 * That state goes to a file that init reloads.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.InteractiveLog;

import java.util.ArrayList;
import java.util.Random;

import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.FileUtils;
import util.Logger;

public class InteractiveManager {
	/**
	 * checkExpired keeps a balloon current from its time until this long after it.
	 */
	public static final long BALLOON_DURATION = 60 * 10 * 1000;	// 매거진 10분 타이머
	static InteractiveManager instance;
	
	public static InteractiveManager getInstance() {
		if (instance == null) {
			instance = new InteractiveManager();
		}
		
		return instance;
	}

	final int morningHour = 8;
	final int noonHour = 12;
	final int eveningHour = 17;
	final int nightHour = 22;
	
	/**
	 * The balloon now showing, or null; it is saved with the history.
	 */
	InteractiveLog currentBalloon;
	/**
	 * The two most recent skipped balloons, oldest first; expireCurrentBalloon trims the list.
	 */
	ArrayList<InteractiveLog> savedLogs = new ArrayList<InteractiveLog>();;
	
	/**
	 * Formatted time of the last alarm set by reschedule.
	 */
	String snapshotInfo;
	
	/**
	 * A balloon outside [time, time + 10 min] is expired as not skipped, so it is dropped without
	 * entering the history. For example, one created at 9:30 is still current at 9:39 and dropped
	 * at 9:41; one with a future time is dropped too.
	 */
	void checkExpired(long now) {
		if (currentBalloon == null) return;
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "checkCurrentExpired : " + currentBalloon);
		}
		
		long finish = currentBalloon.getTime();
		if (now >= finish && now <= finish + BALLOON_DURATION) return;	// 현재 동작중인 말머리를 보는 중.
		
		expireCurrentBalloon(currentBalloon, false);	
	}
	
	long toSeconds(long time) {
		return time / 1000;
	}

	String getInteractiveFilePath(Context context) {
		return context.getFilesDir() + "/Interactive.dat";
	}
	
	public void cancelCurrentLog() {
		if (getCurrentBalloon() == null) return;	// 현재 안먹은 매거진이 없으면 리턴.
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "Cancel Current Interactive Log");
		}
		
		// Clears the balloon's content and index, then files it as skipped so it counts for the
		// same-window check.
		currentBalloon.updateInfo("", "", -1);
		expireCurrentBalloon(currentBalloon, true);	// saveToFile() 호출함.
	}
	
	InteractiveLog getLastSavedLog() {
		if (savedLogs == null || savedLogs.isEmpty()) return null;
		return savedLogs.get(savedLogs.size() - 1);
	}

	/**
	 * Seeding Random with the same value always gives the same first number, so every call for one
	 * day and member returns the same offset, from 0 to 7199 seconds, in milliseconds. This keeps
	 * reschedule and getCurrentBalloon agreeing on the windows.
	 */
	long getRandomOffset(Time time) {
		int iNowSeed = (time.year * 11) + (time.month * 31) + (time.monthDay * 13);
		String memberUid = MyProfile.getInstance().getMemberUid(); 
		if (memberUid != null) {
			iNowSeed += memberUid.hashCode();
		}

		Random rnd = new Random();
		rnd.setSeed(iNowSeed);

		int iRand = rnd.nextInt(60 * 60 * 2);	// 2 hours
		return iRand * 1000;
	}
	
	/**
	 * Ignores any log that is no longer the current balloon.
	 */
	public void expireCurrentBalloon(InteractiveLog log, boolean skipped) {
		if (currentBalloon != log) return;
		
		if (skipped) {
			savedLogs.add(currentBalloon);
			while (savedLogs.size() > 2) {
				savedLogs.remove(0);
			}
		}
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "expireCurrentBalloon : " + currentBalloon + (skipped ? "(Saved)" : ""));
		}
		currentBalloon = null;
		saveToFile(AppState.getInstance().getContext());
	}

	public InteractiveLog getCurrentBalloon() {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "getCurrentBalloon");
		}

		// No balloon is offered while the exclamation marker is hidden.
		if (ExclamationManager.getInstance().isVisible() == false) return null;
		
		Time time = new Time();
		time.setToNow();
		long now = time.toMillis(false);

		// 1) 시간 갱신하고.
		checkExpired(now);
		
		if (currentBalloon != null) return currentBalloon;	// 현재 동작중인 말머리를 보는 중.
		
		// 2) 가입한 날이면 null 리턴.
		if (DateTimeUtils.isSameDay(now, MyProfile.getProfile().getRegDate())) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_DECO, "Same day with RegDate");
			}
			return null;
		}
		
		// 3) 시간대를 검사하고.
		long offset = getRandomOffset(time);

		// weekStart holds today's local midnight.
		time.set(0, 0, 0, time.monthDay, time.month, time.year);
		long weekStart = time.toMillis(false);
		
		long morning = weekStart + (3600 * 8 * 1000);
		long noon = weekStart + (3600 * 12 * 1000);
		long evening = weekStart + (3600 * 17 * 1000);
		long night = weekStart + (3600 * 22 * 1000);
		
		boolean inRange = false;
		
		// Each window opens at its hour plus the offset and closes at the next hour mark. With a
		// 90-minute offset the windows are 9:30–12:00, 13:30–17:00 and 18:30–22:00.
		if (now >= (morning + offset) && now < noon) {
			inRange = true;
		}
		else if (now >= (noon + offset) && now < evening) {
			inRange = true;
		}
		else if (now >= (evening + offset) && now < night) {
			inRange = true;
		}
		
		if (inRange == false) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_DECO, "Not Interactive Balloon Time");
			}
			return null;	// 말머리 시간이 아니면 리턴.
		}

		// 4) 이미 중복되는 시간대의 말머리를 보지는 않았는가
		InteractiveLog lastLog = getLastSavedLog();
		if (lastLog != null && DateTimeUtils.isSameDay(now, lastLog.getTime())) {
			long lastTime = lastLog.getTime();
			lastTime -= weekStart;
			long nowTime = now - weekStart;
			
			final int skip = 7;
			final int range = 5;
			// Hours are bucketed as (hour − 7) / 5: hours 8–11 fall in 0, 12–16 in 1 and 17–21 in
			// 2, matching the windows. A balloon last skipped at 9:50 blocks 11:10 but not 12:40.
			if ((int)((nowTime / 3600000) - skip) / range == (int)((lastTime / 3600000) - skip) / range) {
				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_DECO, "Already Interactive Balloon Shown");
				}
				return null;	// 이미 중복 말머리 시간대에 보여준 적이 있으면 리턴, 현재시간일 경우만 체크함.
			}
		}
		
		// 5) 둘다 아니면 현재의 말머리 객체를 갱신한다.
		currentBalloon = new InteractiveLog(null, null, now, -1);
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "New Interactive Balloon : " + currentBalloon);
		}

		return currentBalloon;
	}
	
	/**
	 * Starts at a random index and walks the type's array circularly. For example, with 5 entries
	 * and start 3 it tries 3, 4, 0, 1, 2. It returns the first entry whose string starts with
	 * logType and whose index neither saved log used, or -1.
	 */
	public int getResIndex(String logType) {
		int lastLogIndex1 = -1;
		int lastLogIndex2 = -1;
		
		if (savedLogs.size() > 0) {
			lastLogIndex1 = savedLogs.get(0).getResIndex();
			if (savedLogs.size() > 1) {
				lastLogIndex2 = savedLogs.get(1).getResIndex();
			}
		}
		
		String[] logStringArray = InteractiveLog.CREATOR.getInfoStringArray(logType);
		if (logStringArray == null) return -1;
		
		int cnt = logStringArray.length;
		int startIndex = PetUtils.getRandomInt(cnt);
		
		for (int i = 0; i < cnt; ++i) {
			int randomIndex = (startIndex + i) % cnt;
			String resId = logStringArray[randomIndex];
			if (resId.startsWith(logType)) {
				if (randomIndex != lastLogIndex1 && randomIndex != lastLogIndex2) {
					return randomIndex;
				}
			}
		}
		
		return -1;
	}
	
	public String getSnapshotInfo() {
		return snapshotInfo;
	}
	
	/**
	 * Dispatches event 77 for the alarm that just fired, then sets the next one.
	 */
	public void handleInteractiveSchedule() {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "handleInteractiveSchedule");
		}
		
		EventDispatcher.getInstance().dispatchEvent(77, null);
		reschedule();
	}
	
	/**
	 * With no file the current fields are kept; either way the next alarm is set.
	 */
	public void init(Context context) {
		Bundle bundle = FileUtils.readBundleFromFile(InteractiveLog.class.getClassLoader(), getInteractiveFilePath(context));
		if (bundle != null) {
			savedLogs = bundle.getParcelableArrayList("logs");
			currentBalloon = bundle.getParcelable("currentBalloon");
		}
		
		reschedule();
	}
	
	/**
	 * Dropping the singleton makes the next getInstance start with empty state.
	 */
	public void logout(Context context) {
		FileUtils.deleteFile(getInteractiveFilePath(context));
		FileUtils.deleteFile(getInteractiveFilePath(context) + "_");
		instance = null;
	}
	
	public void reschedule() {
		Time time = new Time();
		time.setToNow();
		long now = time.toMillis(false);

		// 1) 시간 갱신하고.
		checkExpired(now);
		
		// 2) 알람을 걸기 위해 다음 알람시간을 구한다.
		time.set(0, 0, 0, time.monthDay, time.month, time.year);

		long offset = getRandomOffset(time);
		long weekStart = time.toMillis(false);
		
		long morning = weekStart + (3600 * 8 * 1000);
		long noon = weekStart + (3600 * 12 * 1000);
		long evening = weekStart + (3600 * 17 * 1000);
		
		// Picks the first window opening still ahead: today's 8, 12 or 17 o'clock plus the offset.
		// Otherwise it uses tomorrow's 8 o'clock plus tomorrow's own offset. For example, with a
		// 40-minute offset at 13:00 the alarm is 17:40.
		long nextDate = morning + offset;
		if (now >= nextDate) {
			if (now < noon + offset) {
				nextDate = noon + offset;
			}
			else if (now < evening + offset) {
				nextDate = evening + offset;
			}
			else {
				time.set(time.toMillis(false) + (3600 * 24 * 1000));

				offset = getRandomOffset(time);
				nextDate = time.toMillis(false) + (3600 * 8 * 1000) + offset;
			}
		}

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_DECO, "Interactive Alarm Date : " + DateTimeUtils.getDateTimeString(nextDate) + ", Offset : " + toSeconds(offset));
		}
		
	    Context context = AppState.getInstance().getContext();
	    Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.putExtra("cmd", "interactive");
        PendingIntent pi = PendingIntent.getBroadcast(context, 21, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 21 identifies this alarm; cancelling it first means only the newest time
        // stays set.
        am.cancel(pi);
        am.set(AlarmManager.RTC, nextDate, pi);
        
        snapshotInfo = DateTimeUtils.getDateTimeString(nextDate);
	}
	
	/**
	 * Uses the same keys that init reads back.
	 */
	public void saveToFile(Context context) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("logs", savedLogs);
		bundle.putParcelable("currentBalloon", currentBalloon);
		
		FileUtils.saveBundleToFile(bundle, getInteractiveFilePath(context));
	}
	
	/**
	 * The "value" extra falls back to 0 if it is missing or not a number. The test balloon is
	 * dated two seconds ago, so it stays current for about ten minutes.
	 */
	public void test(Intent intent) {
		int start = 0;
		try {
			start = Integer.valueOf(intent.getStringExtra("value"));
		}
		catch (Throwable w) {
		}
		
		savedLogs.clear();
		currentBalloon = new InteractiveLog(null, null, System.currentTimeMillis() - 2000, -1);
		EventDispatcher.getInstance().dispatchEvent(77, start);
		
		reschedule();
	}
}
