// Stand-in for Google Mobile Ads (AdMob): load callbacks of an AdLoader.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        onAdFailedToLoad(loadAdError.getCode());
    }

    /** The older form, with the error code only. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
