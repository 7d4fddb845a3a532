/*
 * Pairs a theme id with an MString name and carries both through Parcels or through a Bundle.
 * Bundle entries use keys prefixed by a caller-supplied key. The Bundle constructor reads exactly
 * what saveInstanceState writes, and falls back to an older plain-string entry when the MString
 * entry is absent.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class ThemeData implements Parcelable {

	protected String themeId;
	protected MString themeName;
	
	public ThemeData(JSONObject json) 
	{
		themeId = JsonUtil.getJsonString(json, "themeId");
		themeName = new MString(json, "name");
	}
	
	public String getTheme() 
	{		
		return themeId;
	}
	
	public String getThemeName()
	{
		return themeName.toString();
	}
	
	public void saveInstanceState(Bundle outState, String key)
	{
		outState.putString(key + "theme", themeId);
		// The entries are stored under key + "theme" and key + "themeData"; the Bundle constructor
		// reads the same two keys.
		outState.putParcelable(key + "themeData", themeName);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(themeId);
		dest.writeParcelable(themeName, flags);
	}
	
	public ThemeData(String themeId, String themeName) 
	{
		this.themeId = themeId;
		this.themeName = new MString(themeName);
	}
	
	public static final Parcelable.Creator<ThemeData> CREATOR = new Parcelable.Creator<ThemeData>() 
	{
		@Override
		public ThemeData createFromParcel(Parcel in) 
		{
			return new ThemeData(in);
		}

		@Override
		public ThemeData[] newArray(int size) 
		{
			return new ThemeData[size];
		}
	};
	
	protected ThemeData(Parcel in)
	{
		themeId = in.readString();
		// ThemeData's class loader is passed so readParcelable can find MString's creator.
		themeName = (MString) in.readParcelable(ThemeData.class.getClassLoader());
	}
	
	public ThemeData(Bundle outState, String key)
	{
		themeId = outState.getString(key + "theme");
		themeName = (MString) outState.getParcelable(key + "themeData");
		// Older saved state has no "themeData" entry and kept the name as a plain string under key
		// + "themeName".
		if(themeName == null)	// Previous Version
		{
			String theme = outState.getString(key + "themeName");
			themeName = new MString(theme);
		}
	}
}
