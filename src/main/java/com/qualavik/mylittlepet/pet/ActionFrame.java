/*
 * Holds one animation frame's timing, image file, placement mode and point, opacity, per-axis
 * scale, rotation and pivot, built either from a JSON frame description or from a Parcel. The JSON
 * constructor fills in defaults for optional keys and builds the resource key from a prefix and
 * the file name. writeToParcel and readFromParcel must handle the fields in exactly the same
 * order, with a presence byte before each optional point. Both construction paths check the scale
 * range right after the scales are set.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import util.JsonUtil;
import util.Logger;

public class ActionFrame implements Parcelable {
	long duration;
	String filename;
	ObjAction.SpawnType positionMode;
	PointF position;
	float alpha;
	float scaleX;
	float scaleY;
	float rotateAngle;
	/**
	 * Defaults to (0.5, 0.5) when the JSON has no "pivot" key.
	 */
	PointF pivot;
	/**
	 * The key prefix followed by the file name, e.g. prefix "a/" and filename "f.png" give
	 * "a/f.png".
	 */
	String resKey;
	boolean usePattern;

	public float getAlpha() {
		return alpha;
	}

	public long getDuration() {
		return duration;
	}

	public String getFilename() {
		return filename;
	}

	public PointF getPivot() {
		return pivot;
	}

	public PointF getPosition() {
		return position;
	}

	public ObjAction.SpawnType getPositionMode() {
		return positionMode;
	}

	public String getResKey() {
		return resKey;
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public boolean getUsePattern() { return usePattern; }

	// Deliberately crashes (division by zero) when a scale is out of the 0..10 range
	void validateScale() {
		if(scaleX < 0 || scaleX > 10 || scaleY < 0 || scaleY > 10) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Scale Error!!");
			int err = 10 / 0;
			Logger.writeLog(Logger.TAG_LIFECYCLE, "" + err);
		}
	}

	public ActionFrame(String keyPrefix, JSONObject frameData, long defaultDuration) throws Throwable {
		super();

		// Duration falls back to the caller's default, but "filename", "alpha" and "rotate" are
		// read with org.json getters that throw JSONException when the key is missing, so the
		// constructor fails.
		duration = JsonUtil.getJsonLong(frameData, "duration", defaultDuration);
		filename = frameData.getString("filename");
		try {
			// JSON posMode is 1-based: posMode 1 maps to values()[0]. A missing key, 0, or a
			// number past the last constant throws, and the frame falls back to ObjBase.
			positionMode = ObjAction.SpawnType.values()[frameData.getInt("posMode") - 1];
		}catch(Throwable t) {
			positionMode = ObjAction.SpawnType.ObjBase;
		}

		position = JsonUtil.getJsonPointF(frameData, "pos", new PointF(0.f, 0.f));

		alpha = (float)frameData.getDouble("alpha");
		// A single "scale" sets both axes; otherwise each axis is read on its own and defaults to
		// 1.
		if(frameData.has("scale")) {
			scaleX = scaleY = JsonUtil.getJsonFloat(frameData, "scale", 1.f);
		}else {
			scaleX = JsonUtil.getJsonFloat(frameData, "scaleX", 1.f);
			scaleY = JsonUtil.getJsonFloat(frameData, "scaleY", 1.f);
		}
		validateScale();
		rotateAngle = (float)frameData.getDouble("rotate");
		pivot = JsonUtil.getJsonPointF(frameData, "pivot", new PointF(0.5f, 0.5f));

		resKey = keyPrefix + filename;
		// Comparing from the literal side handles the null default, so only the string "1" turns
		// patterns on.
		usePattern = "1".equals(JsonUtil.getJsonString(frameData, "pattern", null));
	}

	public void readFromParcel(Parcel src)
	{
		duration = src.readLong();
		filename = src.readString();
		try {
			// The parcel holds the 0-based ordinal written by writeToParcel, so no offset is
			// applied here, unlike the 1-based JSON value.
			positionMode = ObjAction.SpawnType.values()[src.readInt()];
		}catch(Throwable t) {
			positionMode = ObjAction.SpawnType.ObjBase;
		}

		// Byte 1 means two floats follow; any other value leaves position null and reads nothing
		// more for it.
		if(src.readByte() == 1) {
			position = new PointF();
		}else {
			position = null;
		}
		if(position != null) {
			position.x = src.readFloat();
			position.y = src.readFloat();
		}

		alpha = src.readFloat();
		scaleX = src.readFloat();
		scaleY = src.readFloat();
		validateScale();
		rotateAngle = src.readFloat();

		if(src.readByte() == 1) {
			pivot = new PointF();
		}else {
			pivot = null;
		}
		if(pivot != null) {
			pivot.x = src.readFloat();
			pivot.y = src.readFloat();
		}

		// Read back as stored, because the key prefix used to build it is not in the parcel.
		resKey = src.readString();
		usePattern = src.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(duration);
		dest.writeString(filename);
		// Both construction paths always assign positionMode, with ObjBase as the fallback, so it
		// is non-null here.
		dest.writeInt(positionMode.ordinal());
		if(position == null) {
			dest.writeByte((byte)0);
		}else {
			dest.writeByte((byte)1);
			dest.writeFloat(position.x);
			dest.writeFloat(position.y);
		}

		dest.writeFloat(alpha);
		dest.writeFloat(scaleX);
		dest.writeFloat(scaleY);
		dest.writeFloat(rotateAngle);

		if(pivot == null) {
			dest.writeByte((byte)0);
		}else {
			dest.writeByte((byte)1);
			dest.writeFloat(pivot.x);
			dest.writeFloat(pivot.y);
		}

		dest.writeString(resKey);
		dest.writeInt(usePattern ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All fields come from readFromParcel, which must match the write order.
	 */
	public ActionFrame(Parcel src)
	{
		readFromParcel(src);
	}

    public static final Creator CREATOR = new Creator() {
        @Override
        public ActionFrame createFromParcel(Parcel source) {
            return new ActionFrame(source);
        }

        @Override
        public ActionFrame[] newArray(int size) {
            return new ActionFrame[size];
        }};

}
