// Stand-in for Google Mobile Ads (AdMob), its older native ad API: a loaded native ad (never loaded here,
// every request gets no fill).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getCallToAction();
    public abstract NativeAd.Image getIcon();
    public abstract List<NativeAd.Image> getImages();
    public abstract String getPrice();
    public abstract String getStore();
    public abstract VideoController getVideoController();
}
