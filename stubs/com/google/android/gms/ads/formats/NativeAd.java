// Stand-in for Google Mobile Ads (AdMob), its older native ad API: the base of a native ad and its images.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
