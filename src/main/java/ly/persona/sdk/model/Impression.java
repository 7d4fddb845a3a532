/*
 * Holds the details of one ad impression as five values that are set together by the full
 * constructor and have no setters. The no-argument constructor leaves the strings null and the
 * amount zero. The boolean helpers classify the impression by matching type, reward method or ad
 * unit type against fixed words, ignoring case.
 */
package ly.persona.sdk.model;

import android.text.TextUtils;

public final class Impression {
    private String impressionId;
    private String type;
    private String rewardMethod;
    private String adUnitType;
    private int rewardedAmount;

    public Impression() {
    }

    public Impression(String impressionId, String type, String rewardMethod, String adUnitType,
                      int rewardedAmount) {
        this.impressionId = impressionId;
        this.type = type;
        this.rewardMethod = rewardMethod;
        this.adUnitType = adUnitType;
        this.rewardedAmount = rewardedAmount;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    public String getImpressionId() {
        return impressionId;
    }

        public String getRewardMethod() {
        return rewardMethod;
    }

    public int getRewardedAmount() {
        return rewardedAmount;
    }

    public String getType() {
        return type;
    }

    /**
     * Any nonzero amount counts, including a negative one.
     */
    public final boolean hasRewardedAmount() {
        return rewardedAmount != 0;
    }

    /**
     * TextUtils.isEmpty runs first, so a null or empty value gives false instead of failing on
     * equalsIgnoreCase.
     */
    public final boolean isRewarded() {
        return !TextUtils.isEmpty(adUnitType) &&
                adUnitType.equalsIgnoreCase("rewarded_video");
    }

    public final boolean isRewardedOnClientSide() {
        return !TextUtils.isEmpty(rewardMethod) &&
                rewardMethod.equalsIgnoreCase("client");
    }

    public final boolean isRewardedPlayable() {
        return !TextUtils.isEmpty(type) &&
                type.equalsIgnoreCase("playable");
    }

    /**
     * This checks type for "rewardedVideo", while isRewarded checks adUnitType for
     * "rewarded_video".
     */
    public final boolean isRewardedVideo() {
        return !TextUtils.isEmpty(type) &&
                type.equalsIgnoreCase("rewardedVideo");
    }

    @Override
    public String toString() {
        // The label printed for rewardedAmount is "rewardAmount".
        return "Impression{" +
                "impressionId='" + impressionId + '\'' +
                ", type='" + type + '\'' +
                ", rewardMethod='" + rewardMethod + '\'' +
                ", adUnitType='" + adUnitType + '\'' +
                ", rewardAmount=" + rewardedAmount +
                '}';
    }
}
