/*
 * Defines a pet resource entry that reuses all of the parent's parsing and persistence, tags
 * itself as "pet" and supplies a fallback icon URL.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RawDataPet extends RawDataBase {
	
	@Override
	public String getResType() { return "pet"; }
	
	public RawDataPet(JSONObject src) {
		super(src);
	}
	public RawDataPet(Parcel in) {
		super(in);
	}
	public RawDataPet(Bundle in, String prefix) {
		super(in, prefix);
	}
	
	@Override
	public String getIconUrl() {
		// 아이콘 URL이 없으면 objId로 기본 URL을 만든다.
		String ret = super.getIconUrl();
		// Only a null URL triggers the fallback, which is built by inserting objId into a fixed
		// pattern.
		if (ret == null) {
			ret = String.format("http://xxx.com/icon_%s_1500000000.zip", objId);
		}
		return ret;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public RawDataPet createFromParcel(Parcel in) {
            return new RawDataPet(in);
        }

        @Override
        public RawDataPet[] newArray(int size) {
            return new RawDataPet[size];
        }
    };
}
