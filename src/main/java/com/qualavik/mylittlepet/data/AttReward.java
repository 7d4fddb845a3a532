/*
 * Holds one reward entry keyed by day, with a type, a reward string and a count. It is parsed from
 * a JSON node and copied through a Parcel behind a version number.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class AttReward implements Parcelable {
    protected int day;
    protected String type;
    protected String reward;
    protected int cnt;

    public AttReward(JSONObject node) {
        // Missing numeric keys fall back to the 0 passed as default.
        day = JsonUtil.getJsonInt(node, "day", 0);
        type = JsonUtil.getJsonString(node, "type");
        reward = JsonUtil.getJsonString(node, "reward");
        cnt = JsonUtil.getJsonInt(node, "cnt", 0);
    }

    public int getCnt() {
        return cnt;
    }

    public int getDay() {
        return day;
    }

    public String getReward() {
        return reward;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes version 1 first. The Parcel constructor reads and discards it, then reads day,
        // type, reward and cnt in this order.
        dest.writeInt(1);
        dest.writeInt(day);
        dest.writeString(type);
        dest.writeString(reward);
        dest.writeInt(cnt);
    }

    public static final Creator<AttReward> CREATOR = new Creator<AttReward>() {
        @Override
        public AttReward createFromParcel(Parcel in) {
            return new AttReward(in);
        }

        @Override
        public AttReward[] newArray(int size) {
            return new AttReward[size];
        }
    };

    protected AttReward(Parcel in) {
        in.readInt();    // version
        day = in.readInt();
        type = in.readString();
        reward = in.readString();
        cnt = in.readInt();
    }
}
