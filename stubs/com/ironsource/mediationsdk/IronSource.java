// Stand-in for the ironSource SDK: initialising completes, and no offerwall is ever available.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public class IronSource {
    public enum AD_UNIT {
        OFFERWALL
    }

    private static OfferwallListener offerwallListener;

    private IronSource() {
    }

    public static void setUserId(String userId) {
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setLogListener(LogListener listener) {
    }

    /**
     * Completes on the main thread after returning and ignores appKey and adUnits, where the real
     * SDK contacts its servers.
     */
    public static void init(Activity activity, String appKey, final InitializationListener listener,
                            AD_UNIT... adUnits) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete();
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Fixed false in this stub.
     */
    public static boolean isOfferwallAvailable() {
        return false;
    }

    public static void showOfferwall() {
        OfferwallListener listener = offerwallListener;
        if (listener != null) {
            listener.onOfferwallShowFailed(new IronSourceError(509, "Offerwall not available"));
        }
    }
}
