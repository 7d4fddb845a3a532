/*
 * Pet catalog entry that adds a species code and a gender to the shared object data. The species
 * code is also returned as the target type.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import util.JsonUtil;

public class PetInfo extends ObjInfo {
	String species;
	String gender;

	public static boolean isChick(String species) {
		// Exactly these three species codes count as a chick; null or any other code gives false.
		if("2011".equals(species) || "2012".equals(species) || "2013".equals(species)) return true;
		return false;
	}

	@Override
	public String targetType() {
		return species;
	}

	public PetInfo(JSONObject jsonObj) {
		super(jsonObj);
		species = JsonUtil.getJsonString(jsonObj, "species");
		gender = JsonUtil.getJsonString(jsonObj, "gender");
	}

	@Override
	protected void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		species = src.readString();
		gender = src.readString();
	}

	public String getGender() {
		return gender;
	}

	public String getSpecies() {
		return species;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Species and then gender follow the ObjInfo fields, in the same order that readFromParcel
		// reads them.
		dest.writeString(species);
		dest.writeString(gender);
	}

	public PetInfo(Parcel src) {
		super(src);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public PetInfo createFromParcel(Parcel parcel) {
			return new PetInfo(parcel);
		}

		@Override
		public PetInfo[] newArray(int i) {
			return new PetInfo[i];
		}
	};
}
