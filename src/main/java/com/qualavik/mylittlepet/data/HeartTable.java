/*
 * Holds a heart configuration as parallel arrays parsed from slash-separated JSON strings, with
 * getters that return the entry at a given index. The values under "max", "cnt", "rate", "dur" and
 * "cool" are each split on '/' and parsed element by element. Durations and cool times are
 * converted from seconds to milliseconds. The same arrays round-trip through a Bundle under a
 * caller-supplied key prefix, or through a Parcel in a fixed order.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class HeartTable implements Parcelable {
    String      type;
    /**
     * Callers index these arrays together, but nothing makes their lengths equal; each array holds
     * as many entries as its source string had segments.
     */
    int[]       maxHearts;
    int[]       heartCounts;
    float[]     rates;
    long[]      durations;
    long[]      coolTimes;

    public HeartTable(JSONObject jsonObj) {
        this.type = JsonUtil.getJsonString(jsonObj, "type");

        // A value such as "3/5/10" becomes {3, 5, 10}. A segment that is not a number makes
        // valueOf throw NumberFormatException and aborts construction.
        String [] vals = JsonUtil.getJsonString(jsonObj, "max").split("\\/");
        maxHearts = new int[vals.length];
        for(int i=0; i<vals.length; i++) {
            maxHearts[i] = Integer.valueOf(vals[i]);
        }

        vals = JsonUtil.getJsonString(jsonObj, "cnt").split("\\/");
        heartCounts = new int[vals.length];
        for(int i=0; i<vals.length; i++) {
            heartCounts[i] = Integer.valueOf(vals[i]);
        }

        vals = JsonUtil.getJsonString(jsonObj, "rate").split("\\/");
        rates = new float[vals.length];
        for(int i=0; i<vals.length; i++) {
            rates[i] = Float.valueOf(vals[i]);
        }

        vals = JsonUtil.getJsonString(jsonObj, "dur").split("\\/");
        durations = new long[vals.length];
        for(int i=0; i<vals.length; i++) {
            // Seconds are scaled to milliseconds, so "60/120" yields {60000, 120000}.
            durations[i] = Long.valueOf(vals[i]) * 1000;
        }

        vals = JsonUtil.getJsonString(jsonObj, "cool").split("\\/");
        coolTimes = new long[vals.length];
        for(int i=0; i<vals.length; i++) {
            coolTimes[i] = Long.valueOf(vals[i]) * 1000;
        }
    }

    /**
     * The index must be below the array's length or an ArrayIndexOutOfBoundsException is thrown;
     * the same holds for the other indexed getters.
     */
    public long getCoolTime(int index) {
        return coolTimes[index];
    }

    public long getDuration(int index) {
        return durations[index];
    }

    public int getHeartCount(int index) {
        return heartCounts[index];
    }

    public String getHeartType() {
        return type;
    }

    public int getMaxHeart(int index) {
        return maxHearts[index];
    }

    public float getRate(int index) {return rates[index];}

    /**
     * Each key is the prefix plus a field tag, so several tables can share one Bundle when given
     * distinct prefixes. The Bundle constructor must be given the same prefix to read them back.
     */
    public void saveInstanceState(Bundle outState, String prefix) {
        outState.putString(prefix + "type", type);
        outState.putIntArray(prefix + "max", maxHearts);
        outState.putIntArray(prefix + "cnt", heartCounts);
        outState.putFloatArray(prefix + "rate", rates);
        outState.putLongArray(prefix + "dur", durations);
        outState.putLongArray(prefix + "cool", coolTimes);
    }

    public HeartTable(Bundle savedData, String prefix) {
        this.type = savedData.getString(prefix + "type");
        maxHearts = savedData.getIntArray(prefix + "max");
        heartCounts = savedData.getIntArray(prefix + "cnt");
        rates = savedData.getFloatArray(prefix + "rate");
        durations = savedData.getLongArray(prefix + "dur");
        coolTimes = savedData.getLongArray(prefix + "cool");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor, whose create*Array calls read back the
        // length-prefixed arrays written here.
        dest.writeString(this.type);
        dest.writeIntArray(this.maxHearts);
        dest.writeIntArray(this.heartCounts);
        dest.writeFloatArray(this.rates);
        dest.writeLongArray(this.durations);
        dest.writeLongArray(this.coolTimes);
    }

    protected HeartTable(Parcel in) {
        this.type = in.readString();
        this.maxHearts = in.createIntArray();
        this.heartCounts = in.createIntArray();
        this.rates = in.createFloatArray();
        this.durations = in.createLongArray();
        this.coolTimes = in.createLongArray();
    }

    public static final Creator<HeartTable> CREATOR = new Creator<HeartTable>() {
        @Override
        public HeartTable createFromParcel(Parcel source) {
            return new HeartTable(source);
        }

        @Override
        public HeartTable[] newArray(int size) {
            return new HeartTable[size];
        }
    };
}
