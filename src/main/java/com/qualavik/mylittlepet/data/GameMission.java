/*
 * Holds one game mission's number, stage, score, time and target, parsed from JSON or from a
 * Parcel. Each constructor computes an XOR checksum over those fields and stores it. checkCRC then
 * reports whether the fields still match that stored value.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class GameMission implements Parcelable {
    int missionNo;
    int stage;
    int score;
    long time;
    int target;
    int crc;

    public GameMission(JSONObject node) {
        missionNo = JsonUtil.getJsonInt(node, "missionNo", 0);
        stage = JsonUtil.getJsonInt(node, "stage", 0);
        score = JsonUtil.getJsonInt(node, "score", 0);
        // Seconds become milliseconds, e.g. 90 becomes 90000.
        time = JsonUtil.getJsonLong(node, "time", 0L) * 1000L;
        target = JsonUtil.getJsonInt(node, "target", 0);
        crc = computeCrc();
    }

    // XOR checksum over the mission fields
    int computeCrc() {
        int crc = 0;

        crc = crc ^ missionNo;
        crc = crc ^ stage;
        crc = crc ^ score;
        // The int cast means only the low 32 bits of time take part.
        crc = crc ^ (int) time;
        crc = crc ^ target;

        // XOR ignores field order, and equal values cancel out. For example, stage 3 with target 3
        // together add nothing to the result.
        return crc;
    }

    /**
     * Stays true as long as no field has changed since a constructor stored crc.
     */
    public boolean checkCRC() {
        return crc == computeCrc();
    }

    public int getMissionNo() {
        return missionNo;
    }

    public int getScore() {
        return score;
    }

    public int getStage() {
        return stage;
    }

    public int getTarget() {
        return target;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // crc is not written; the Parcel constructor recomputes it from the fields it reads.
        dest.writeInt(1);
        dest.writeInt(missionNo);
        dest.writeInt(stage);
        dest.writeInt(score);
        dest.writeLong(time);
        dest.writeInt(target);
    }

    public static final Creator<GameMission> CREATOR = new Creator<GameMission>() {
        @Override
        public GameMission createFromParcel(Parcel in) {
            return new GameMission(in);
        }

        @Override
        public GameMission[] newArray(int size) {
            return new GameMission[size];
        }
    };

    protected GameMission(Parcel in) {
        in.readInt();    // version
        missionNo = in.readInt();
        stage = in.readInt();
        score = in.readInt();
        time = in.readLong();
        target = in.readInt();

        crc = computeCrc();
    }
}
