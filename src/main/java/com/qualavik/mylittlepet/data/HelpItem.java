/*
 * Holds one help entry, made of a uid, sequence number, title, link and registration time, read
 * from JSON or a Parcel. regDate arrives in seconds but is kept in milliseconds, which
 * getRegDateStr hands to DateTimeUtils to get a relative time string.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.DateTimeUtils;
import util.JsonUtil;

import org.json.JSONObject;

public class HelpItem implements Parcelable {
    protected String helpUid;
    protected int seq;
    protected String title;
    protected String link;
    protected long regDate;

    public HelpItem(JSONObject jsObj) {
        helpUid = JsonUtil.getJsonString(jsObj, "helpUid");
        seq = JsonUtil.getJsonInt(jsObj, "seq", 0);
        title = JsonUtil.getJsonString(jsObj, "title");
        link = JsonUtil.getJsonString(jsObj, "link");
        // Seconds are scaled to milliseconds, so 1500 becomes 1500000; a missing key gives 0.
        regDate = JsonUtil.getJsonLong(jsObj, "regDate", 0) * 1000;
    }

    public String getHelpUid() {
        return helpUid;
    }

    public String getLink() {
        return link;
    }

    public long getRegDate() {
        return regDate;
    }

    public String getRegDateStr() {
        return DateTimeUtils.getRecentTimeString(regDate);
    }

    public int getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: uid, seq, title, link, regDate.
        dest.writeString(this.helpUid);
        dest.writeInt(this.seq);
        dest.writeString(this.title);
        dest.writeString(this.link);
        dest.writeLong(this.regDate);
    }

    protected HelpItem(Parcel in) {
        this.helpUid = in.readString();
        this.seq = in.readInt();
        this.title = in.readString();
        this.link = in.readString();
        this.regDate = in.readLong();
    }

    public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
        @Override
        public HelpItem createFromParcel(Parcel source) {
            return new HelpItem(source);
        }

        @Override
        public HelpItem[] newArray(int size) {
            return new HelpItem[size];
        }
    };
}
