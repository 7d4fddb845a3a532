// Stand-in for the TapResearch survey SDK: every placement it hands back has no survey wall.
package com.tapr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapResearch {
    static final TapResearch instance = new TapResearch();
    String userId;

    public static void configure(String apiToken, Context context) {
    }

    public static TapResearch getInstance() {
        return instance;
    }

    public void setUniqueUserIdentifier(String userId) {
        this.userId = userId;
    }

    /** Answers on the main thread, after this call returns, with a placement that has no surveys. */
    public void initPlacement(final String placementId, final PlacementListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPlacementReady(new TRPlacement(placementId));
            }
        });
    }
}
