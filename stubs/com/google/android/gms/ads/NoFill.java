// Stand-in for Google Mobile Ads (AdMob): reports "no fill" on the main thread, after the caller's
// load call has returned, as a network answer would.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {
    private NoFill() {
    }

    public interface Receiver {
        void onNoFill(LoadAdError error);
    }

    public static void post(final Receiver receiver) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.onNoFill(LoadAdError.noFill());
            }
        });
    }
}
