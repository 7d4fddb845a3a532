/*
 * Toy record built from server JSON or a Parcel, adding a toy id, status, friend id and expiry
 * time to the fields UserInfoBase handles. A toy is available only when its status is 1 and its
 * expiry, compared against server time in milliseconds, has not passed.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.ServerTimeUtil;

import util.JsonUtil;

import org.json.JSONObject;

public class UserToyInfo extends UserInfoBase {
	String toyId;
	int status;
	String friendUid;
	long expiredDate;
	
	/**
	 * Gives the base class the JSON key under which this record's id is stored.
	 */
	@Override
	protected String getJsonKey() {
		return "toyUid";
	}

	public UserToyInfo(JSONObject root) {
		super(root);
		toyId = JsonUtil.getJsonString(root, "toyId");
		status = JsonUtil.getJsonInt(root, "status", 0);
		friendUid = JsonUtil.getJsonString(root, "friendUid");
			
		// Multiplying by 1000 lets isExpired compare directly with server milliseconds: 1700
		// seconds becomes 1,700,000 ms, and 0 stays 0, meaning no expiry.
		expiredDate = JsonUtil.getJsonLong(root, "expiredDate", 0L) * 1000L;		// 초단위 (서버 타임)
	}
	
	public long getExpiredDate() { return expiredDate; }
	public String getFriendUid() { return friendUid; }
	public int getStatus() { return status; }
	public String getToyId() { return toyId; }
	
	public boolean isAvailable() {
		if (isExpired())
			return false;
		return (getStatus() == 1);
	}
	
	/**
	 * Zero means the toy never expires; otherwise it is expired once the current server time is
	 * past the stored value.
	 */
	public boolean isExpired() {
		if (expiredDate == 0L)
			return false;
		if (ServerTimeUtil.getCurrentServerTime() > expiredDate)
			return true;
		
		return false;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Subclass fields follow the base fields, and readFromParcel must read them back in this
		// same order.
		super.writeToParcel(dest, flags);
		dest.writeString(toyId);
		dest.writeInt(status);
		dest.writeString(friendUid);
		dest.writeLong(expiredDate);
	}
	
	@Override
	protected void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		toyId = src.readString();
		status = src.readInt();
		friendUid = src.readString();
		expiredDate = src.readLong();
	}
	
	public UserToyInfo(Parcel src) {
		super(src);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserToyInfo createFromParcel(Parcel source) {
        	return new UserToyInfo(source);
        }

        public UserToyInfo[] newArray(int size) {
        	return new UserToyInfo[size];
        }
    };	
}
