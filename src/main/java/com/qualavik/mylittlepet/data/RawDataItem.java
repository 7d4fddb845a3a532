/*
 * Adds an item's count, theme and heart cost to the shared resource entry and tags it as "item".
 * Each persistence path calls the parent first and then handles these three fields, so in a Parcel
 * they follow the base fields and must be read in the same order. The JSON constructor leaves them
 * at their defaults; only updateSaleInfo sets them.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class RawDataItem extends RawDataBase {
	int itemCount;
	String theme;
	int heartCost;
	
	public int getItemCount() { return itemCount; }
	public String getTheme() { return theme; }
	public int getHeartCost() { return heartCost; }
	
	@Override
	public String getResType() { return "item"; }
	
	public RawDataItem(JSONObject src) {
		super(src);
	}
	public RawDataItem(Parcel in) {
		super(in);
	}
	public RawDataItem(Bundle in, String prefix) {
		super(in, prefix);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		itemCount = in.readInt();
		theme = in.readString();
		heartCost = in.readInt();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(itemCount);
		out.writeString(theme);
		out.writeInt(heartCost);
	}

	@Override
	public void restoreInstanceState(Bundle in, String prefix) {
		super.restoreInstanceState(in, prefix);
		// The Bundle key for itemCount is "count", matching saveInstanceState, not the field name.
		itemCount = in.getInt(prefix + "count");
		theme = in.getString(prefix + "theme");
		heartCost = in.getInt(prefix + "heartCost");
	}
	@Override
	public void saveInstanceState(Bundle out, String prefix) {
		super.saveInstanceState(out, prefix);
		out.putInt(prefix + "count", itemCount);
		out.putString(prefix + "theme", theme);
		out.putInt(prefix + "heartCost", heartCost);
	}
	@Override public void updateSaleInfo(RawDataBase picked) {
		super.updateSaleInfo(picked);
		
		// picked must be a RawDataItem, or this cast throws ClassCastException.
		RawDataItem pickedItem = (RawDataItem) picked;
		itemCount = pickedItem.itemCount;
		theme = pickedItem.theme;
		heartCost = pickedItem.heartCost;
	}
	@Override
	public void updateSaleInfo(JSONObject pet) {
		super.updateSaleInfo(pet);
		itemCount = JsonUtil.getJsonInt(pet, "count", 0);
		// A missing theme stays null, and count and heartCost fall back to 0.
		theme =  JsonUtil.getJsonString(pet, "theme", null);
		heartCost =  JsonUtil.getJsonInt(pet, "heartCost", 0);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RawDataItem createFromParcel(Parcel in) {
            return new RawDataItem(in);
        }

        @Override
        public RawDataItem[] newArray(int size) {
            return new RawDataItem[size];
        }
    };
}
