/*
 * Holds a friend entry read from JSON or a Parcel: uid, nickname, master grade kept as a string,
 * profile image value, pet count, heart total and registration time. regDate is converted from
 * seconds to milliseconds when read from JSON. getProfileImage turns the stored value into a photo
 * URL through PetUtils, while the Parcel carries the raw stored value.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.PetUtils;

import util.JsonUtil;

import org.json.JSONObject;

public class HonorFriend implements Parcelable {
    protected String memberUid;
    protected String nickname;
    protected String masterGrade;
    protected String profileImage;
    protected int petCount;
    protected long  heart;
    protected long  regDate;

    public HonorFriend(JSONObject jsObj) {
        this.memberUid = JsonUtil.getJsonString(jsObj, "memberUid");
        this.nickname = JsonUtil.getJsonString(jsObj, "nickname");
        this.masterGrade = JsonUtil.getJsonString(jsObj, "masterGrade");
        this.profileImage = JsonUtil.getJsonString(jsObj, "profileImage");
        this.petCount = JsonUtil.getJsonInt(jsObj, "petCount", 0);
        this.heart = JsonUtil.getJsonLong(jsObj, "heart", 0);
        // Seconds are scaled to milliseconds; a missing key gives 0.
        this.regDate = JsonUtil.getJsonLong(jsObj, "regDate", 0) * 1000;
    }

    public long getHeart() {
        return heart;
    }

    public String getMasterGrade() {
        return masterGrade;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getPetCount() {
        return petCount;
    }

    /**
     * Returns the URL built by PetUtils.getPhotoUrl rather than the stored field, so writing this
     * result back would convert it twice.
     */
    public String getProfileImage() {
        return PetUtils.getPhotoUrl(profileImage);
    }

    public long getRegDate() {
        return regDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor field for field.
        dest.writeString(this.memberUid);
        dest.writeString(this.nickname);
        dest.writeString(this.masterGrade);
        dest.writeString(this.profileImage);
        dest.writeInt(this.petCount);
        dest.writeLong(this.heart);
        dest.writeLong(this.regDate);
    }

    protected HonorFriend(Parcel in) {
        this.memberUid = in.readString();
        this.nickname = in.readString();
        this.masterGrade = in.readString();
        this.profileImage = in.readString();
        this.petCount = in.readInt();
        this.heart = in.readLong();
        this.regDate = in.readLong();
    }

    public static final Creator<HonorFriend> CREATOR = new Creator<HonorFriend>() {
        @Override
        public HonorFriend createFromParcel(Parcel source) {
            return new HonorFriend(source);
        }

        @Override
        public HonorFriend[] newArray(int size) {
            return new HonorFriend[size];
        }
    };
}
