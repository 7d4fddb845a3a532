// Stand-in for Google Mobile Ads (AdMob): reward callback of RewardedAd.show.
package com.google.android.gms.ads.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(Object rewardItem);
}
