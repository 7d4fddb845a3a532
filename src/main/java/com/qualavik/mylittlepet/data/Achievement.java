/*
 * Holds progress toward one achievement as a current point count against a maximum. Both values
 * can be replaced together, and both pass through an Android Parcel.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Achievement implements Parcelable {
    protected int maxPoint;
    protected int currentPoint;

    public Achievement(int maxPoint, int currentPoint) {
        this.maxPoint = maxPoint;
        this.currentPoint = currentPoint;
    }

    public int getCurrentPoint() {
        return currentPoint;
    }

    public int getMaxPoint() {
        return maxPoint;
    }

    /**
     * Counts as completed once current reaches or passes max. For example, 5 of 5 and 7 of 5 are
     * both completed, and a max of 0 is completed from the start.
     */
    public boolean isCompleted() {
        return currentPoint >= maxPoint;
    }

    public void updatePoint(int max, int current) {
        this.maxPoint = max;
        this.currentPoint = current;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxPoint);
        dest.writeInt(currentPoint);
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    /**
     * Reads max and then current, the same order writeToParcel writes them.
     */
    protected Achievement(Parcel in) {
        maxPoint = in.readInt();
        currentPoint = in.readInt();
    }
}
