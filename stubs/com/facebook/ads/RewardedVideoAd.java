// Stand-in for Facebook Audience Network: a rewarded video whose load ends in NO_FILL.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    public RewardedVideoAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    private RewardedVideoAdListener listener;

    /** The older form: the listener is set first, then loadAd() without a config. */
    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.post(this, listener);
    }

    /**
     * Reward data is dropped here, both in this method and in withRewardData, while the real SDK
     * sends it with the video.
     */
    public void setRewardData(RewardData rewardData) {
    }

    public void loadAd(LoadConfig config) {
        NoFill.post(this, config.listener);
    }

    public boolean show() {
        return false;
    }

    public static class LoadConfig {
        final RewardedVideoAdListener listener;

        LoadConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfigBuilder withRewardData(RewardData rewardData) {
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
