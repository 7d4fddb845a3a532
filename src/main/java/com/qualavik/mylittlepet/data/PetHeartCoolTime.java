/*
 * Throttles one heart type with a cooldown that grows when the action repeats quickly. isAvailable
 * compares the time since the last update with the cooldown scaled by ratio. updateCoolTime
 * records the new time and adjusts ratio, which never drops below 1.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.Logger;

public class PetHeartCoolTime implements Parcelable {
    String heartType;
    float ratio;
    long lastTime;

    public PetHeartCoolTime(String heartType, long curTime)
    {
        this.heartType = heartType;
        this.lastTime = curTime;
        this.ratio = 1.0f;
    }

    public String getHeartType() {
        return heartType;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean isAvailable(long coolTime, long curTime)
    {
        // With ratio 1.5 and coolTime 1000 the threshold is 1500 ms; the strict comparison rejects
        // a 1500 ms gap and accepts 1501.
        long adjCoolTime = (long) (ratio * coolTime);
        long delta = curTime - lastTime;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, String.format("DiffTime : %dms, CoolTime : %dms, AdjCoolTime : %dms", (int) delta, (int) coolTime, (int) adjCoolTime));
        return (delta > adjCoolTime);
    }

    public void updateCoolTime(long curTime, long coolTime)
    {
        long delta = curTime - lastTime;
        lastTime = curTime;

        // 호출 간격이 짧을수록 비율이 커짐 (최소 1)
        float dr = (coolTime / 2f - (delta - coolTime) / 10f) / coolTime;
        ratio = ratio + dr;

        if (ratio < 1)
            ratio = 1f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heartType);
        dest.writeLong(lastTime);
        dest.writeFloat(ratio);
    }

    protected PetHeartCoolTime(Parcel in) {
        heartType = in.readString();
        lastTime = in.readLong();
        ratio = in.readFloat();
    }

    public static final Creator<PetHeartCoolTime> CREATOR = new Creator<PetHeartCoolTime>() {
        @Override
        public PetHeartCoolTime createFromParcel(Parcel in) {
            return new PetHeartCoolTime(in);
        }

        @Override
        public PetHeartCoolTime[] newArray(int size) {
            return new PetHeartCoolTime[size];
        }
    };
}
