// Stand-in for Facebook Audience Network: a native ad whose load ends in NO_FILL, so its texts
// stay empty.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Every load here ends with NO_FILL posted to the listener on the main thread, and there is no
 * callback if no listener was given. The real Audience Network requests an ad and can load one.
 */
public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    private NativeAdListener listener;

    /** The older form: the listener is set first, then loadAd() without a config. */
    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.post(this, listener);
    }

    public void loadAd(LoadConfig config) {
        NoFill.post(this, config.listener);
    }

    public void unregisterView() {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView,
                                           List<View> clickableViews) {
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public static class LoadConfig {
        final NativeAdListener listener;

        LoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private NativeAdListener listener;

        public LoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
