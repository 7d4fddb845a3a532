package com.qualavik.mylittlepet.manager;

import android.content.Context;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ZipResType;

/**
 * The app helper of the older Java app, in its static form: resources, server URLs and object resource files,
 * each from the current program's Constants and AppInstance.
 */
public class PetUtils {
	public static final boolean IS_DEV_MODE = Constants.IS_DEV_MODE;

	public static String getResString(int resId) {
		return AppInstance.INSTANCE.getString(resId);
	}

	public static String getAPIUrl(String pageName) {
		return AppInstance.INSTANCE.getAPIUrl(pageName);
	}

	public static String getPhotoUrl(String url) {
		return AppInstance.INSTANCE.getPhotoUrl(url);
	}

	public static String getLargePhotoUrl(String url) {
		return AppInstance.INSTANCE.getLargePhotoUrl(url);
	}

	public static int getRandomInt(int bound) {
		return AppInstance.INSTANCE.getRandomInt(bound);
	}

	/** The user's birthday as BaseActivity.saveBirthday stores it (millis), 0 when none is stored. */
	public static long getBirthday() {
		return util.PrefStore.getConfigLong(AppInstance.INSTANCE.getContext(), "app.user.birthday.2", 0);
	}

	/** Letters and digits of any script; StringHelper keeps these and drops the rest. */
	public static boolean isLocalCharacter(char c) {
		return Character.isLetterOrDigit(c);
	}

	public static String getObjResFilename(Context context, String resType, String objId, RawDataCache.ResourceType rt, boolean useLast) {
		return Constants.INSTANCE.getObjResFilename(context, resType, objId, ZipResType.valueOf(rt.name()), useLast);
	}

	public static String getObjResDownloadedFilename(Context context, String resType, String objId, RawDataCache.ResourceType rt) {
		return Constants.INSTANCE.getObjResDownloadedFilename(context, resType, objId, ZipResType.valueOf(rt.name()));
	}

	public static void clearLastResFiles(Context context, String resType, String objId, RawDataCache.ResourceType rt) {
		Constants.INSTANCE.clearLastResFiles(context, resType, objId, ZipResType.valueOf(rt.name()));
	}

	public static String getNewExternalPhotoFilename(boolean isTemp, String ext) {
		return Constants.INSTANCE.getNewExternalPhotoFilename(isTemp, ext);
	}

	public static String getTempSoundFilename(String soundPath) {
		return Constants.INSTANCE.getTempSoundFilename(soundPath);
	}

	public static String getPetParentName(String petId, String petName, boolean isHtml) {
		return Constants.INSTANCE.getPetParentName(petId, petName, isHtml);
	}

	public static String getHeartCountString(long heart) {
		return Constants.INSTANCE.getHeartCountString(heart);
	}
}
