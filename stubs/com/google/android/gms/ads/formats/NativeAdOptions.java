// Stand-in for Google Mobile Ads (AdMob), its older native ad API: native ad options (none used here).
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
