/*
 * Abstract base holding one id string. Each subclass chooses the JSON key for it through
 * getJsonKey, and a Parcel carries it as a single string.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public abstract class IdObject extends TaggedData implements Parcelable {
    protected String objId;
    protected abstract String getJsonKey();

    public IdObject(JSONObject jsObj) {
        // getJsonKey runs from this constructor before the subclass's own field initializers and
        // constructor body, so it must not depend on subclass fields.
        String key = getJsonKey();
        objId = JsonUtil.getJsonString(jsObj, key);
    }

    public String getObjId() {
        return objId;
    }

    protected IdObject() {

    }

    /**
     * The Parcel constructor calls this, so a subclass that writes extra data must override it
     * together with writeToParcel.
     */
    protected void readFromParcel(Parcel in) {
        objId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objId);
    }

    public IdObject(Parcel in) {
        readFromParcel(in);
    }
}
