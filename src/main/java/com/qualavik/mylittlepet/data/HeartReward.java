/*
 * Models one reward granted at a heart goal. It can be built from a JSON object, restored from a
 * Bundle or unpacked from a Parcel. The JSON constructor reads the type, reward string, goal and
 * count, trying a fallback key for the type and the count. getRewardDesc then turns the type and
 * reward into display text through PetIconLoader or string resources. The Bundle and Parcel forms
 * both store the type as its enum ordinal, so saveInstanceState pairs with the Bundle constructor
 * and writeToParcel pairs with the Parcel constructor.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.pet.PetIconLoader;

import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class HeartReward implements Parcelable {
    /**
     * The ordinals of these constants are what the Bundle and Parcel forms store, so reordering or
     * inserting constants changes how saved data is read back.
     */
    public enum RewardType  {
        Cookie,
        Pet,
        Item,
        Action
    }

    /**
     * Stays Cookie when the JSON gives no type or when its first character matches no case below.
     */
    protected RewardType rewardType = RewardType.Cookie;
    protected String reward;
    protected int count;
    protected long goal;

    public HeartReward(JSONObject jsonObj) {
        // "rewardType" is tried first, and "type" is read only when that lookup yields null.
        String strRewardType = JsonUtil.getJsonString(jsonObj, "rewardType");
        if(strRewardType == null) {
            strRewardType = JsonUtil.getJsonString(jsonObj, "type");
        }

        if(!StringHelper.isEmpty(strRewardType)) {
            // Only the first character decides. For example "Pet" gives 'P', which maps to Pet;
            // anything starting with 'I' or 'T' maps to Item; 'A' or '1' maps to Action; any other
            // character leaves the default Cookie.
            char c = strRewardType.charAt(0);
            switch(c) {
                case 'A': case '1':
                    rewardType = RewardType.Action; break;
                case 'I':
                    rewardType = RewardType.Item; break;
                case 'T':
                    rewardType = RewardType.Item; break;
                case 'P':
                    rewardType = RewardType.Pet; break;
            }
        }
        reward = JsonUtil.getJsonString(jsonObj, "reward");
        goal = JsonUtil.getJsonLong(jsonObj, "goal", 0);

        // -1 marks a missing "cnt" so that "rewardCnt" is tried next, which defaults to 0; an
        // explicit "cnt" of -1 takes the same path.
        count = JsonUtil.getJsonInt(jsonObj, "cnt", -1);
        if(count == -1) {
            count = JsonUtil.getJsonInt(jsonObj, "rewardCnt", 0);
        }
    }

    public long getGoal() {
        return goal;
    }

    public String getReward() {
        return reward;
    }

    /**
     * Pet and Item look up a display name by treating reward as an id. Cookie treats reward as a
     * number, adds thousands separators and puts it into a resource template, with a null reward
     * shown as "0".
     */
    public String getRewardDesc() {
        if(rewardType == RewardType.Pet) {
            return PetIconLoader.getInstance().getPetName(reward);
        } else if(rewardType == RewardType.Item) {
            return PetIconLoader.getInstance().getItemName(reward);
        } else if(rewardType == RewardType.Action) {
            return PetUtils.getResString(R.string.achievement_reward_action);
        } else {
            return String.format(PetUtils.getResString(R.string.start_ui_250_cookie), StringHelper.getCommaNumber(reward == null ? "0" : reward));
        }
    }

    public RewardType getRewardType() {
        return rewardType;
    }

    public void saveInstanceState(Bundle outState, String prefix) {
        outState.putInt(prefix + "rewardType", rewardType.ordinal());
        outState.putLong(prefix + "goal", goal);
        outState.putString(prefix + "reward", reward);
        outState.putInt(prefix + "cnt", count);
    }

    public HeartReward(Bundle savedData, String prefix) {
        // The stored ordinal indexes values(). Bundle.getInt returns 0 for an absent key, which
        // gives Cookie.
        rewardType = RewardType.values()[savedData.getInt(prefix + "rewardType")];
        goal = savedData.getLong(prefix + "goal");
        reward = savedData.getString(prefix + "reward");
        count = savedData.getInt(prefix + "cnt");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly: type ordinal, goal, reward,
        // then count.
        dest.writeInt(rewardType.ordinal());
        dest.writeLong(goal);
        dest.writeString(reward);
        dest.writeInt(count);
    }

    protected HeartReward(Parcel in) {
        this.rewardType = RewardType.values()[in.readInt()];
        this.goal = in.readLong();
        this.reward = in.readString();
        this.count = in.readInt();
    }

    public static final Creator<HeartReward> CREATOR = new Creator<HeartReward>() {
        @Override
        public HeartReward createFromParcel(Parcel source) {
            return new HeartReward(source);
        }

        @Override
        public HeartReward[] newArray(int size) {
            return new HeartReward[size];
        }
    };
}
