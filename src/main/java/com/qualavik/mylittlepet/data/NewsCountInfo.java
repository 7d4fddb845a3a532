/*
 * Pairs a text with a mutable count and parcels both, text first and then count, the same order
 * the Parcel constructor reads them back.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsCountInfo implements Parcelable {
    String text;
    int count;

    /**
     * No checks are made, so a null text or a negative count is stored as given.
     */
    public NewsCountInfo(String text, int count)
    {
        this.text = text;
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Only the count can change after construction; the text stays fixed.
     */
    public void setCount(int count)
    {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(count);
    }

    /**
     * Reads the text and then the count, matching writeToParcel.
     */
    protected NewsCountInfo(Parcel in) {
        text = in.readString();
        count = in.readInt();
    }

    public static final Creator<NewsCountInfo> CREATOR = new Creator<NewsCountInfo>() {
        @Override
        public NewsCountInfo createFromParcel(Parcel in) {
            return new NewsCountInfo(in);
        }

        @Override
        public NewsCountInfo[] newArray(int size) {
            return new NewsCountInfo[size];
        }
    };
}
