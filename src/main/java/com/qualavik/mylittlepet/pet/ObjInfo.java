/*
 * Base data for a catalog object keyed by "objId". It holds a localized name and description read
 * from the JSON keys "name" and "desc", and subclasses supply targetType.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;

import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.MString;

import org.json.JSONObject;

public abstract class ObjInfo extends IdObject {
	MString nameText;
	MString descText;

	@Override
	protected String getJsonKey() { return "objId"; }
	abstract public String targetType();

	public ObjInfo(JSONObject jsonObj) {
		super(jsonObj);
		nameText = new MString(jsonObj, "name");
		descText = new MString(jsonObj, "desc");
	}

	@Override
	protected void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		nameText = src.readParcelable(MString.class.getClassLoader());
		descText = src.readParcelable(MString.class.getClassLoader());
	}

	public String getDesc() {
		return descText.toString();
	}

	public String getName() {
		return nameText.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Name and then description follow the superclass fields, and readFromParcel reads them in
		// the same order. Subclasses append their own fields after these.
		dest.writeParcelable(nameText, flags);
		dest.writeParcelable(descText, flags);
	}

	public ObjInfo(Parcel src) {
		super(src);
	}
}
