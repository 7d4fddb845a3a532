/*
 * Stand-in for the offerwall SDK's device helpers (part of its core, not in the tree): time,
 * locale, screen, carrier, storage, sound and battery of this device, its installed packages, and
 * links that leave an ad (store and non-web links), read from Android.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Clock {
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String getLocale() {
        return Locale.getDefault().toString();
    }

    static String getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** {width, height} in pixels. */
    static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    static long getDiskFreeSize() {
        return Environment.getDataDirectory().getFreeSpace();
    }

    static boolean isRooted() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static int getVolumeLevel(Context context) {
        return audio(context).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    static boolean isSoundEnabled(Context context) {
        return audio(context).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private static BatteryManager battery(Context context) {
        return (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    static int getBatteryLevel(Context context) {
        return battery(context).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    static int getBatteryState(Context context) {
        return battery(context).getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
    }

    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    static long getFirstInstallTime(Context context) throws Exception {
        return packageInfo(context).firstInstallTime;
    }

    static long getLastUpdateTime(Context context) throws Exception {
        return packageInfo(context).lastUpdateTime;
    }

    /** Package names of the apps the user installed. */
    static List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    /** A link that leaves the ad's page: anything but http(s), or a store page. */
    static boolean isRedirectUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                || "play.google.com".equalsIgnoreCase(uri.getHost());
    }

    static void openUrl(Context context, String url) {
        if (url == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            PersonaLogger.logException(t);
        }
    }
}
