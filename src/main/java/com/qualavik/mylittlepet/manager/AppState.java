/*
 * Holds process-wide app state behind a lazily created singleton: the application context, the
 * last activity, RAM size, device token, a viewport scale and the current hour bucket. init must
 * run before most methods, since nearly all of them read the context it stores. init also loads
 * the last daily-report date, starts the background scan of launchable apps for voice commands and
 * starts an hourly timer. That timer re-arms itself and dispatches an event when the hour changes,
 * while the tracking methods forward events to Firebase, Facebook and AdWords conversion
 * reporting.
 */
package com.qualavik.mylittlepet.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Pair;

import com.qualavik.mylittlepet.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.ThreadCommand;
import util.DisplayUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;

/**
 * 앱상태 관리
 */
public class AppState {
	static AppState instance = null;
	public static AppState getInstance() {
		if (instance == null)
			instance = new AppState();
		return instance;
	}

	final FileHeader header = new FileHeader(true, 89, 81522635);
	Context context = null;
	Activity lastActivity = null;
	ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Date of the last daily-active report, loaded from preferences in init; a stored 0 gives the
	 * epoch date, so the first check on a device reports.
	 */
	Time lastDauTime;
	boolean restored = false;	// flag to check if values are restored or not.
	boolean importantActivityResumed = false;
	long ramSize;

	// for voice command
	ArrayList<Pair<String, String>> appPackages = new ArrayList<Pair<String, String>>();

	/**
	 * device token saved in preferences
	 */
	String deviceToken;

	public float PixelToVP(float px) {
		return px / vpRatio;
	}

	public float VpToPixel(float vp) {
		return vp * vpRatio;
	}

	/**
	 * Pixels per viewport unit, the display width divided by 720; on a 1080-pixel-wide display it
	 * is 1.5, so VpToPixel(10) gives 15 and PixelToVP(15) gives 10. It is set in init and is 0
	 * before that.
	 */
	float vpRatio;
	void addIfAppInstalled(ArrayList<Pair<String, String>> apps, Pair<String, String> app) {
		if (!UrlUtil.isAppInstalled(context, app.second))
			return;

		apps.add(app);
	}

	/**
	 * Collects (lowercased label, package) pairs on a worker thread; the list is handed back
	 * through setData and only replaces appPackages in the completion listener, so lookups before
	 * that see the previous, initially empty, list.
	 */
	void loadVoiceAppList() {
		ThreadCommand cmd = new ThreadCommand() {

			@Override
			public void handleCommand() {
				ArrayList<Pair<String, String>> apps = new ArrayList<Pair<String,String>>();
				setData(apps);
				PackageManager pm = context.getPackageManager();

				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				ArrayList<ResolveInfo> installedApps = new ArrayList<ResolveInfo>(pm.queryIntentActivities(mainIntent, 0));
				for (int i = 0, cnt = installedApps.size(); i < cnt; i++) {
					ResolveInfo resolveInfo = installedApps.get(i);
					String packageName = resolveInfo.activityInfo.packageName;
					String label = resolveInfo.loadLabel(pm).toString();
					if (label == null)
						continue;
					// Labels are reduced to their local-language part and lowercased so they can
					// match lowercased speech text; labels that end up empty are dropped.
					label = StringHelper.extractLocalString(label).toLowerCase();
					if (label.length() > 0)
						apps.add(new Pair<String, String>(label, packageName));
				}

				// add app from xml
				String[] appNames = context.getResources().getStringArray(R.array.voice_app_list);
				// Each entry has the form "spoken name|package"; these extra names are added only
				// when the package is installed, and they come after all launcher labels.
				for (String appInfo : appNames) {
					String[] items = appInfo.split("\\|");
					addIfAppInstalled(apps, new Pair<String, String>(items[0], items[1]));
				}
			}
		};
		cmd.setOnCommandResult(new CommandListener() {

			@Override
			public void onCommandCompleted(Command cmd) {
				appPackages = (ArrayList<Pair<String, String>>)cmd.getData();
			}
		});
		cmd.execute();
	}

	public boolean isLowMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(info);
		return info.lowMemory;
	}

	/**
	 * Reads the first line of /proc/meminfo and keeps its last run of digits, e.g. "MemTotal:
	 * 3876532 kB" yields 3876532 (kB). An IOException yields 0.
	 */
	public long getTotalRAM() {
		final String procMemFile = "/proc/meminfo";
		RandomAccessFile reader = null;
		String load = "";
		double totRam = 0;
		try {
			reader = new RandomAccessFile(procMemFile, "r");
			load = reader.readLine();

			// Get the Number value from the string
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();

			totRam = Double.parseDouble(value);
		} catch (IOException ex) {
			return 0;
		}
		return (long) totRam;
	}

	/**
	 * Reports only for users with an account; the date is written to preferences so that a restart
	 * on the same day does not report again.
	 */
	public void checkReportDAU() {
		if (!MyProfile.getInstance().hasAccount())
			return;
		Time now = new Time();
		now.setToNow();
		// The full calendar date is compared, so at most one report per calendar day while the app
		// runs.
		if (now.year == lastDauTime.year && now.month == lastDauTime.month
				&& now.monthDay == lastDauTime.monthDay)
			return;

		// report tracker
		trackScreenView("DAU");

		ServiceLogSender.getInstance().sendServiceLog();

		AppEventsLogger logger = AppEventsLogger.newLogger(context);
		logger.logEvent("DAU");
		lastDauTime = now;
		PrefStore.setConfigLong(context, "LastDAUReportDate", now.toMillis(true));
	}

	public Context getContext() {
		return context;
	}

	public Time getCurrentHourTime() {
		return currentHourTime;
	}

	public String getCurrentTimeRange() {
		return currentTimeRange;
	}

	public float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public Activity getLastActivity() {
		return lastActivity;
	}

	/**
	 * Returns the package of the first entry whose label occurs in the speech and is longer than
	 * half of it. For example, "camera" (6) in "open camera" (11) matches since 12 > 11, but
	 * "camera" in "please open the camera" does not. Launcher labels precede XML names, so they
	 * win ties; the result is null when nothing matches.
	 */
	public String getPackageNameForAppName(String nameSpeech) {
		for (int i = 0, cnt = appPackages.size(); i < cnt; i++) {
			Pair<String, String> appInfo = appPackages.get(i);
			if (!nameSpeech.contains(appInfo.first))
				continue;
			if (appInfo.first.length() * 2 > nameSpeech.length())
				return appInfo.second;
		}

		return null;
	}

	public long getTotalRamSize() {
		return ramSize;
	}

	/**
	 * Joins major, minor, a two-digit revision and the raw data version; app version "1.2.3" with
	 * data version 5 gives "1203.5". The app version needs at least three dot-separated numeric
	 * parts.
	 */
	public String getVersion() {
		String appVersion = UrlUtil.getAppVersion(context);
		String[] items = appVersion.split("\\.");
		int major = Integer.valueOf(items[0]);
		int minor = Integer.valueOf(items[1]);
		int revision = Integer.valueOf(items[2]);
		int dataVersion = RawDataCache.getInstance().getDataVersion();

		String fullVersion = String.format(Locale.ROOT, "%d%d%02d.%d", major, minor, revision, dataVersion);

		return fullVersion;
	}

	/**
	 * Order matters: the context is stored first because the preference reads, the voice scan and
	 * later calls all depend on it.
	 */
	public void init(Context context) {
		this.context = context;
		ramSize = getTotalRAM();
		this.deviceToken = PrefStore.getConfigString(context, "deviceToken", null);
		this.random = new Random(System.currentTimeMillis());
		this.vpRatio = DisplayUtil.getDisplayWidth(false) / 720f;
		this.lastDauTime = new Time();
		// normalize(true) fills in the derived date fields while ignoring DST.
		this.lastDauTime.set(PrefStore.getConfigLong(context, "LastDAUReportDate", 0));
		this.lastDauTime.normalize(true);
		loadVoiceAppList();

		Time currentTime = new Time();
		currentTime.setToNow();
		updateCurrentHour(currentTime);
	}

	public boolean isImportantActivityResumed() {
		return importantActivityResumed;
	}


	public boolean isRestored() {
		return restored;
	}

	/**
	 * restore saved instance data
	 * 
	 * @param savedInstanceState Bundle
	 */
	public void restoreInstanceState(Bundle savedInstanceState) {
		// Only the first non-null bundle is applied for the lifetime of this instance; later
		// calls, e.g. from another activity's onCreate, are ignored.
		if (restored || savedInstanceState == null)
			return;

		restored = true;
		ServerTimeUtil.restoreInstanceState(savedInstanceState);
	}

	public void saveInstanceState(Bundle outState) {
		ServerTimeUtil.saveInstanceState(outState);
	}

	public void sendConversionInfo(String conversionId, String label, String value) {
		AdWordsConversionReporter
				.reportWithConversionId(context, conversionId, label, value, true);
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "sendConversionInfo : " + conversionId + ", " + label);
	}


	public void sendConversionInfo(String label, String value) {
		sendConversionInfo("YOUR_ADWORDS_CONVERSION_ID", label, value);
	}

	public void setDeviceToken(String token) {
		this.deviceToken = token;
		PrefStore.setConfigString(context, "deviceToken", deviceToken);
	}

	public void setLastActivity(Activity  activity) {
		this.lastActivity = activity;
	}

	public void setResumeImportantActivity(boolean resumed) {
		importantActivityResumed = resumed;
	}

	/**
	 * util function to start the given intent in a new, cleared task
	 */
	public void startMainActivity(Intent intent) {
		// Clearing the task finishes existing activities, so the intent's target becomes the sole
		// root.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if(lastActivity != null){
			lastActivity.startActivity(intent);
		}else{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}

	}

	/**
	 * Logs spending of in-app credits as a Facebook standard event, with the item name as the
	 * content id and the price as the value.
	 */
	public void trackCookieEvent(String itemName, int itemPrice) {
		try {
			Bundle param = new Bundle();
			param.putString("fb_content_type", "product");
			param.putString("fb_content_id", itemName);
			AppEventsLogger logger = AppEventsLogger.newLogger(context);
			logger.logEvent("fb_mobile_spent_credits", itemPrice, param);
		} catch (Throwable t) {
			// tracking failures are ignored
		}
	}

	/**
	 * A null event leaves the bundle empty rather than putting a null name.
	 */
	public void trackEvent(String name, String event) {
		Bundle params = new Bundle();
		if (event != null)
			params.putString("name", event);
		FirebaseAnalytics.getInstance(context).logEvent(name, params);		
	}

	public void trackEvent(String name, Bundle param) {
		FirebaseAnalytics.getInstance(context).logEvent(name, param);
	}

	public void trackScreenView(String page) {
		Bundle params = new Bundle();
		if (page != null)
			params.putString("name", page);
		FirebaseAnalytics.getInstance(context).logEvent("view_screen", params);
		
	}

	Time currentHourTime;
	String currentTimeRange;
	DelayedCommand hourTimer;
	Random random;

	/**
	 * Stores the given time, and on the first call or when the hour or day of month changed,
	 * recomputes the time range and re-arms the hour timer. Only an actual change dispatches event
	 * 40 with the new time, so the initial call from init does not.
	 */
	public void updateCurrentHour(Time time) {
		boolean isChanged = false;
		if (this.currentHourTime != null) {
			if (this.currentHourTime.monthDay != time.monthDay ||this.currentHourTime.hour != time.hour) 
				isChanged = true;
		}
		this.currentHourTime = time;
		if (isChanged || hourTimer == null) {
			// Hours 6–11 are morning, 12–22 afternoon, and 23 through 5 night.
			if (time.hour >= 6 && time.hour < 12) {
				currentTimeRange = "morning";
			} else if (time.hour >= 12 && time.hour < 23) {
				currentTimeRange = "afternoon";
			} else {
				currentTimeRange = "night";
			}

			// Delay until two seconds past the next full hour: at 14:37:20, sec is 2240 and
			// remains is 3,600,000 − 2,240,000 + 2,000 = 1,362,000 ms, so the timer fires at
			// 15:00:02, safely after the hour has turned.
			long sec = (time.minute * 60 + time.second);
			long remains = 60 * 60 * 1000L - sec * 1000L;
			remains += 2000;// 2 seconds past the next hour

			// Cancelling first keeps only one pending timer.
			if (hourTimer != null)
				hourTimer.cancel();
			hourTimer = new DelayedCommand(remains);
			hourTimer.setOnCommandResult(new CommandListener() {

				@Override
				public void onCommandCompleted(Command cmd) {
					// Cleared before the recursive call so that the call always creates a fresh
					// timer, even if the hour has not changed.
					hourTimer = null;
					Time time = new Time();
					time.setToNow();

					updateCurrentHour(time);

				}
			});
			hourTimer.execute();
		}

		if (isChanged) {
			EventDispatcher.getInstance().dispatchEvent(40, currentHourTime);
		}

	}

	private static class FileHeader {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		FileHeader(boolean isMain, int fileVersion, long fileSize) {
			this.mIsMain = isMain;
			this.mFileVersion = fileVersion;
			this.mFileSize = fileSize;
		}
	}

	public static final long LOW_MEMORY_SIZE = 2000000;

}
