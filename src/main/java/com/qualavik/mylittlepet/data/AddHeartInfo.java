/*
 * Records one heart gift: a count, a type, target id and uid, the friend uid, and a time value
 * taken from HeartManager when the object is built. It parcels with a leading version number.
 * Older parcels that lack the friend uid can still be read, leaving that field null.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.HeartManager;

public class AddHeartInfo implements Parcelable {
    protected String type;
    protected String targetId;
    protected String targetUid;
    protected String friendUid;
    protected int heart;
    protected long time;
    protected long expireTime;

    public AddHeartInfo(int count, String type, String targetId, String targetUid, String friendUid) {
        this.heart = count;
        this.type = type;
        this.targetId = targetId;
        this.targetUid = targetUid;
        // Calls increaseCurrentHeartTime on the shared HeartManager and keeps the returned value.
        // Building an object therefore also acts on that manager.
        this.time = HeartManager.getInstance().increaseCurrentHeartTime();
        this.friendUid = friendUid;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getFriendUid() {
        return friendUid;
    }

    public int getHeart() {
        return heart;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    /**
     * expireTime is set only here, after construction. It is written neither to the parcel nor by
     * toString, so it reads as 0 after unparceling.
     */
    public void setExprieTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("type:").append(type).append(", time:").append(time).append(", targetId:").append(targetId).append(", targetUid:").append(targetUid).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Version tag that the Parcel constructor reads first; at 2 or above, a trailing friendUid
        // follows time.
        dest.writeInt(2);
        dest.writeInt(heart);
        dest.writeString(type);
        dest.writeString(targetId);
        dest.writeString(targetUid);
        dest.writeLong(time);
        dest.writeString(friendUid);    // added at version 2
    }

    public static final Creator<AddHeartInfo> CREATOR = new Creator<AddHeartInfo>() {
        @Override
        public AddHeartInfo createFromParcel(Parcel in) {
            return new AddHeartInfo(in);
        }

        @Override
        public AddHeartInfo[] newArray(int size) {
            return new AddHeartInfo[size];
        }
    };

    protected AddHeartInfo(Parcel in) {
        int version = in.readInt();
        heart = in.readInt();
        type = in.readString();
        targetId = in.readString();
        targetUid = in.readString();
        time = in.readLong();
        // Version 1 parcels end after time, so friendUid stays null for them.
        if ( version >= 2 ) {
            friendUid = in.readString();    // added at version 2
        }
    }
}
