package util;

import android.content.Context;

import com.qualavik.appframework.util.AppUtil;

/**
 * The app and URL helper of the older Java app, in its static form: each call is the framework's AppUtil
 * (com.qualavik.appframework.util.AppUtil).
 */
public class UrlUtil {
	public static boolean executeUrl(Context context, String url) {
		return AppUtil.INSTANCE.executeUrl(context, url, true);
	}

	public static boolean checkCanDrawOverlays(Context context) {
		return AppUtil.INSTANCE.checkCanDrawOverlays(context);
	}

	public static boolean checkUsageStatOn(Context context) {
		return AppUtil.INSTANCE.checkUsageStatOn(context);
	}

	public static String getAppVersion(Context context) {
		return AppUtil.INSTANCE.getAppVersion(context);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return AppUtil.INSTANCE.isAppInstalled(context, packageName);
	}
}
