// Stand-in for the Tapjoy SDK: connecting succeeds, and every placement comes back without
// content (no fill).
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private Tapjoy() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserID(String userId) {
    }

    public static void belowConsentAge(boolean isBelowConsentAge) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    /**
     * Always returns true and posts onConnectSuccess to the main thread, ignoring key and flags,
     * where the real SDK contacts its servers and can fail.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags,
                                  final TJConnectListener listener) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectSuccess();
                }
            });
        }
        return true;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
