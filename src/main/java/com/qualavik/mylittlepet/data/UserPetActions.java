/*
 * Holds a pet id with its action ids as one string, loaded from the JSON "petId" and "actionIds"
 * keys or from a Parcel. Unlike the IdObject classes, it parcels just these two strings in a fixed
 * order. The Parcel constructor calls readFromParcel directly.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class UserPetActions extends TaggedData implements Parcelable {
	
	protected String petId;
	protected String actionIds;
	
	protected UserPetActions() {
		
	}
	
	public UserPetActions(JSONObject json) {
		petId = JsonUtil.getJsonString(json, "petId");
		// actionIds is kept as a single string, and setActionIds replaces it whole.
		actionIds = JsonUtil.getJsonString(json, "actionIds");
	}

	/**
	 * Not an override here; the Parcel constructor calls it, and its order must match
	 * writeToParcel.
	 */
	protected void readFromParcel(Parcel in) {
		petId = in.readString();
		actionIds = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(petId);
		dest.writeString(actionIds);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public UserPetActions createFromParcel(Parcel in) {
			return new UserPetActions(in);
		}

		@Override
		public UserPetActions[] newArray(int size) {
			return new UserPetActions[size];
		}
	};
	
	public UserPetActions(Parcel p) {
		readFromParcel(p);
	}

	public String getActionIds() {
		return actionIds;
	}
	public String getPetId() {
		return petId;
	}
	public void setActionIds(String actionIds) {
		this.actionIds = actionIds;
	}
	
	
}
