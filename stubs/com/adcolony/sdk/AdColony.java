// Stand-in for the AdColony SDK: no ad network here; every interstitial request goes unfilled.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private AdColony() {
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId,
                                    String... zoneIds) {
        return true;
    }

    /**
     * Accepts the request and reports it not filled on the main thread, after this call returns.
     */
    public static boolean requestInterstitial(final String zoneId,
                                              final AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
