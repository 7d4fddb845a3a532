/*
 * Marks a member uid as blocked until one week after the object is created, measured on the device
 * clock. It extends IdObject, reports "blockUid" as its JSON key, and parcels the uid and end
 * time.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

public class BlockedUser extends IdObject {
    String memberUid;
    long endBlockDate;

    public BlockedUser(String uid) {
        this.memberUid = uid;
        // Adds DateUtils.WEEK_IN_MILLIS (7 days) to the device's current time, so the block ends a
        // week from creation.
        this.endBlockDate = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        memberUid = in.readString();
        endBlockDate = in.readLong();
    }

    public long getEndBlockDate() {
        return endBlockDate;
    }

    public String getMemberUid() {
        return memberUid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberUid);
        dest.writeLong(endBlockDate);
    }

    public static final Parcelable.Creator<BlockedUser> CREATOR = new Parcelable.Creator<BlockedUser>() {
        @Override
        public BlockedUser createFromParcel(Parcel in) {
            return new BlockedUser(in);
        }

        @Override
        public BlockedUser[] newArray(int size) {
            return new BlockedUser[size];
        }
    };

    /**
     * Reads the uid and then the end date, the same order writeToParcel writes them.
     */
    protected BlockedUser(Parcel in) {
        super();
        memberUid = in.readString();
        endBlockDate = in.readLong();
    }

    @Override
    protected String getJsonKey() {
        return "blockUid";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
