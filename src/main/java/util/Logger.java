/*
 * Static logging front for the older Java code: writeLog drops the line when canLog is false and
 * otherwise passes the tag and text to the framework Logger singleton. canLog starts as the
 * framework's own flag, read once when this class loads. context starts as the framework's
 * application context if AppInstance can supply it, and init replaces both values.
 */
package util;

import android.content.Context;

import com.qualavik.appframework.base.AppInstance;

/**
 * The log of the older Java app, in its static form: it writes through the framework's Logger
 * (com.qualavik.appframework.util.Logger), so both apps' lines go to the one log.
 */
public class Logger {
	/**
	 * Later changes to the framework's flag are not picked up here; only init or a direct
	 * assignment changes this value.
	 */
	public static boolean canLog = com.qualavik.appframework.util.Logger.INSTANCE.getCanLog();
	public static Context context;

	public static final String TAG_AD = "MyPet_Ad";
	public static final String TAG_CACHE = "MyPet_Cache";
	public static final String TAG_CHANCE = "MyPet_Chance";
	public static final String TAG_CMD = "MyPet_Cmd";
	public static final String TAG_COMM = "MyPet_Comm";
	public static final String TAG_DECO = "MyPet_Deco";
	public static final String TAG_EVENT = "MyPet_Event";
	public static final String TAG_GAME = "MyPet_Game";
	public static final String TAG_HEART = "MyPet_Heart";
	public static final String TAG_IAB = "MyPet_IAB";
	public static final String TAG_LIFECYCLE = "MyPet_Lifecycle";
	public static final String TAG_PET = "MyPet_Pet";
	public static final String TAG_RECOVER = "MyPet_Recover";
	public static final String TAG_RES = "MyPet_Res";
	public static final String TAG_ROAD = "MyPet_Road";
	public static final String TAG_SPEECH = "MyPet_Speech";
	public static final String TAG_STATE = "MyPet_State";
	public static final String TAG_STREET = "MyPet_Street";
	public static final String TAG_TOUCH = "MyPet_Touch";

	static {
		try {
			context = AppInstance.INSTANCE.getContext();
		} catch (RuntimeException e) {
			// before the application starts: init gives the context
		}
	}

	public static void init(Context appContext, boolean log) {
		// Only the application context is stored, so no activity is held by this static field.
		context = appContext.getApplicationContext();
		canLog = log;
	}

	public static void writeLog(String tag, String log) {
		if (canLog)
			com.qualavik.appframework.util.Logger.INSTANCE.writeLog(tag, log);
	}

	public static void writeLog(String log) {
		if (canLog)
			com.qualavik.appframework.util.Logger.INSTANCE.writeLog(log);
	}
}
