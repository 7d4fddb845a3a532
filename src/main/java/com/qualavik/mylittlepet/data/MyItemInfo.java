/*
 * Describes one owned item: its item id, current and total count and expiry time. These sit on top
 * of the uid kept by IdObject. Parceling writes the superclass fields first, then these four, and
 * readFromParcel reads them back in that order.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class MyItemInfo extends IdObject {
    /** item information
     * itemUid                    String    uid
     * itemId                    String    아이템아이디
     * cnt                        Int        개수
     * totalCnt                Int        총개수
     * expiredDate                Long        만료일
     */

    String itemId;
    int count;
    int totalCount;
    long expiredDate;

    public MyItemInfo(JSONObject json)
    {
        super(json);
        itemId = JsonUtil.getJsonString(json, "itemId");
        count = JsonUtil.getJsonInt(json, "cnt", 0);
        totalCount = JsonUtil.getJsonInt(json, "totalCnt", 0);
        // JSON seconds become milliseconds, e.g. 60 becomes 60000; a missing value stays 0.
        expiredDate = JsonUtil.getJsonLong(json, "expiredDate", 0) * 1000L;
    }

    /**
     * Supplies "itemUid" as the JSON key for the superclass uid, matching the layout in the class
     * comment.
     */
    @Override
    protected String getJsonKey()
    {
        return "itemUid";
    }

    public int getCnt() {
        return count;
    }

    public long getExpiredDate() { return expiredDate; }

    public String getItemId() {
        return itemId;
    }

    public int getTotalCnt() {
        return totalCount;
    }

    public void setCnt(int cnt) { count = cnt; }

    /**
     * Subtracts one with no lower bound, so calling it at 0 leaves -1.
     */
    public void setUsed() { count -= 1; }

    public MyItemInfo(Parcel in) {
        super(in);
    }

    /**
     * Must read in exactly the order writeToParcel writes, superclass fields first; changing one
     * side alone shifts every later field.
     */
    @Override
    protected void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        itemId = in.readString();
        count = in.readInt();
        totalCount = in.readInt();
        expiredDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(itemId);
        dest.writeInt(count);
        dest.writeInt(totalCount);
        dest.writeLong(expiredDate);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MyItemInfo createFromParcel(Parcel in) {
            return new MyItemInfo(in);
        }

        @Override
        public MyItemInfo[] newArray(int size) {
            return new MyItemInfo[size];
        }
    };
}
