// Stand-in for Google Mobile Ads (AdMob): nothing to initialize here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
