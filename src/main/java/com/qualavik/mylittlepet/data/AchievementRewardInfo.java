/*
 * Describes the reward for meeting an achievement goal, built from a JSON node or from a Parcel. A
 * one-letter reward type decides how the reward's display name is looked up and which alert
 * template getRewardString fills. The name is resolved on first use and cached on the object.
 * getRewardString builds on getRewardName, adding the goal text and a number chosen by type.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.ResourceUtil;
import com.qualavik.mylittlepet.pet.PetIconLoader;

import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class AchievementRewardInfo extends TaggedData implements Parcelable {

    public AchievementRewardInfo(JSONObject node) {
        goal = JsonUtil.getJsonString(node, "goal");
        // Keeps only the first character of the type string, with "C" passed as the fallback
        // value.
        rewardType = JsonUtil.getJsonString(node, "type", "C").charAt(0);
        reward = JsonUtil.getJsonString(node, "reward");
        rewardCount = JsonUtil.getJsonInt(node, "cnt", 0);
    }

    protected String goal;
    protected char rewardType;
    protected String reward;
    protected int rewardCount;

    public String getGoal() {
        return goal;
    }

    public String getReward() {
        return reward;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    /**
     * Filled by the first getRewardName call. It is not written to the parcel, so an unparceled
     * copy looks the name up again.
     */
    protected String cachedRewardName;

    public String getRewardName() {
        if ( cachedRewardName != null )
            return cachedRewardName;

        switch (rewardType) {
            case 'P':
                cachedRewardName = PetIconLoader.getInstance().getPetName(reward);
                break;
            case 'I':
                cachedRewardName = PetIconLoader.getInstance().getItemName(reward);
                break;
            case 'H':
                cachedRewardName = ResourceUtil.getResString(R.string.achievement_reward_heart);
                break;
            case 'T':
                cachedRewardName = PetIconLoader.getInstance().getItemName(reward);
                break;
            default:
                cachedRewardName = ResourceUtil.getResString(R.string.achievement_reward_cookie);
                break;
        }
        return cachedRewardName;
    }

    /**
     * For C, the third template argument is reward itself, comma-formatted as a number. P and
     * every other type pass rewardCount instead. All three templates take goal text, reward name
     * and that number, in that order.
     */
    public String getRewardString(String goalText) {
        String rewardName = getRewardName();

        switch ( rewardType ) {
            case 'C':
                return String.format(ResourceUtil.getResString(R.string.achievement_alert_cookie_received), goalText, rewardName, StringHelper.getCommaNumber(reward));
            case 'P':
                return String.format(ResourceUtil.getResString(R.string.achievement_alert_pet_received), goalText, rewardName, StringHelper.getCommaNumber(rewardCount));
        }

        return String.format(ResourceUtil.getResString(R.string.achievement_alert_etc_received), goalText, rewardName, StringHelper.getCommaNumber(rewardCount));
    }

    public char getRewardType() {
        return rewardType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goal);
        // The char goes out as an int and is cast back to char on read. The order goal, type,
        // reward, count must match the Parcel constructor.
        dest.writeInt(rewardType);
        dest.writeString(reward);
        dest.writeInt(rewardCount);
    }

    public static final Creator<AchievementRewardInfo> CREATOR = new Creator<AchievementRewardInfo>() {
        @Override
        public AchievementRewardInfo createFromParcel(Parcel in) {
            return new AchievementRewardInfo(in);
        }

        @Override
        public AchievementRewardInfo[] newArray(int size) {
            return new AchievementRewardInfo[size];
        }
    };

    protected AchievementRewardInfo(Parcel in) {
        goal = in.readString();
        rewardType = (char) in.readInt();
        reward = in.readString();
        rewardCount = in.readInt();
    }
}
