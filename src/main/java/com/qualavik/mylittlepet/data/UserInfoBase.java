/*
 * An abstract IdObject that adds a user name. The name is read from the JSON "name" key and
 * parceled right after the base fields.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public abstract class UserInfoBase extends IdObject implements Parcelable {
	protected String userName;
	
	protected UserInfoBase() {
	}
	
	public String getName() {
		return userName.toString();
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// It is read after the base fields, mirroring the order in writeToParcel.
		userName = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(userName);
	}
	
	public UserInfoBase(Parcel p) {
		super(p);
	}
	public UserInfoBase(JSONObject obj) {
		super(obj);
		userName = JsonUtil.getJsonString(obj, "name");
	}
}
