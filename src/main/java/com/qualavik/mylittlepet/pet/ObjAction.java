/*
 * Holds one pet motion: its id, localized name, type, category, repeat settings, a main frame
 * sequence and optional named alternate frame sequences. It is built either from a JSON definition
 * or from a Parcel. The JSON constructor turns the 1-based type, repeat frame, animation type and
 * default frame into 0-based values, while the Parcel path stores enum ordinals directly.
 * writeToParcel and readFromParcel must keep the exact same field order. getSubActionFrames falls
 * back to the main frames when a named sequence is absent.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.MString;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtil;
import util.StringHelper;

//
// 모션 정보
//
public class ObjAction implements Parcelable {
	/**
	 * Ordinal order matters: parcels store the ordinal, and JSON type 1 maps to Hidden, 2 to
	 * General.
	 */
	public enum ActionType {
		Hidden, General;
	}
	public enum SpawnType {
		ObjBase,
		ScreenBase,
		Random,
        ScreenEdge,
        Side,
        Near,
        Top, Bottom, Left, Right,
        Inner,
		Event,
		ScreenEdgePlus,
		SwipePoint,
		NearEdge
	};
	/**
	 * JSON animationType 1 maps to None and 2 to Breathing; parcels store the ordinal.
	 */
	static public enum AnimationType {
		None, Breathing
	}
	int actionId;
	MString name;
	ActionType actionType;
	String category;
	int repeatCount;
	/**
	 * 0-based index; JSON repeatFrame is 1-based, so its default of 1 becomes 0.
	 */
	int returnFrame;

	/**
	 * Free-form text; getActionSpeed reads it as a float.
	 */
	String	actionData;
	ActionFrame[] frames;
	long defaultFrameDuration;
	/**
	 * Names of alternate frame sequences, in the order listed in the JSON subFrames string; null
	 * when there are none.
	 */
	String[] subFrames;
	/**
	 * Alternate frame sequences keyed by those names; null when the action defines none.
	 */
	HashMap<String, ActionFrame[]> subActionFrames;
	AnimationType animationType;
	/**
	 * 0-based, converted from the 1-based JSON defaultFrame.
	 */
	int defaultFrameIndex;
	
	public ObjAction(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
	 * mirrored in the other, or every later field is read from the wrong position.
	 */
	void readFromParcel(Parcel parcel) {
		name = parcel.readParcelable(MString.class.getClassLoader());
		actionId = parcel.readInt();
		try {
			// An out-of-range ordinal throws and falls back to Hidden.
			actionType = ActionType.values()[parcel.readInt()];
		} catch (Throwable t) {
			actionType = ActionType.Hidden;
		}
		category = parcel.readString();
		repeatCount = parcel.readInt();
		returnFrame = parcel.readInt();
		actionData = parcel.readString();
		int frameCount = parcel.readInt();
		// frames becomes an empty array, not null, when the count is 0.
		frames = new ActionFrame[frameCount];
		if (frameCount > 0)
			parcel.readTypedArray(frames, ActionFrame.CREATOR);
		
		int subFrameCount = parcel.readInt();
		if (subFrameCount > 0) {
			// subFrames stays null when the count is 0, matching writeToParcel, which writes 0 for
			// a null array.
			subFrames = new String[subFrameCount];
			parcel.readStringArray(subFrames);
		}
		
		defaultFrameDuration = parcel.readLong();
		try {
			animationType = AnimationType.values()[parcel.readInt()];
		} catch (Throwable t) {
			animationType = AnimationType.None;
		}
		// The same local is reused for the number of keyed alternate sequences; each entry is read
		// as a key, a length and that many frames.
		subFrameCount = parcel.readInt();
		if (subFrameCount > 0) {
			subActionFrames = new HashMap<>();
			for (int i = 0; i < subFrameCount; i++) {
				String key = parcel.readString();
				int keyFrameCount = parcel.readInt();
				ActionFrame[] keyFrames = new ActionFrame[keyFrameCount];
				parcel.readTypedArray(keyFrames, ActionFrame.CREATOR);
				subActionFrames.put(key, keyFrames);
			}
		}
		defaultFrameIndex = parcel.readInt();
	}
	
	public String getActionData() {
		return actionData;
	}
	
	public int getActionId() {
		return actionId;
	}
	
	/**
	 * Parses actionData as a float; a null or non-numeric value throws and yields the default 50.
	 * Example: "12.5" gives 12.5, "fast" gives 50.
	 */
	public float getActionSpeed() {
		try {
			return Float.valueOf(getActionData());
		} catch (Exception e) {
			
		}
		return 50;
	}
	
	public ActionType getActionType() {
		return actionType;
	}

	public AnimationType getAnimationType() {
		return animationType;
	}

	public long getDefaultFrameDuration() {
		return defaultFrameDuration;
	}

	public int getDefaultFrameIndex() {
		return defaultFrameIndex;
	}

	public ActionFrame[] getFrames() {
		return frames;
	}
	
	public String getName() {
		return name.toString();
	}
	
	public int getRepeatCount() {
		return repeatCount;
	}
	
	public int getReturnFrame() {
		return returnFrame;
	}
	
	/**
	 * Returns the named alternate sequence, or the main frames when there are no alternates or the
	 * key is unknown; hasSubFrames tells these cases apart.
	 */
	public ActionFrame[] getSubActionFrames(String key) {
		if (subActionFrames == null)
			return getFrames();
		
		ActionFrame[] subFrames = subActionFrames.get(key);
		if (subFrames == null)
			return frames;
		return subFrames;
	}

	public String[] getSubFrames() {
		return subFrames;
	}
	
	public boolean hasSubFrames(String key) {
		if (subActionFrames == null)
			return false;
		return subActionFrames.containsKey(key);
	}
	
	public boolean isCategory(String c) {
		return StringHelper.containsString(category, c, 0);
	}
	
	public String toString() {
		return new StringBuffer().append("id : ").append(actionId).append(", name : ").append(name)
				.append(", category : ").append(category).append(", repeat : ").append(repeatCount)
				.append(", data : ").append(actionData).toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(name, flags);
		parcel.writeInt(actionId);
		parcel.writeInt(actionType.ordinal());
		parcel.writeString(category);
		parcel.writeInt(repeatCount);
		parcel.writeInt(returnFrame);
		parcel.writeString(actionData);
		// A null frames array is written as count 0 and comes back as an empty array.
		int frameCount = frames == null ? 0 : frames.length;
		parcel.writeInt(frameCount);
		if (frameCount > 0)
			parcel.writeTypedArray(frames, 0);
		
		int subFrameCount = subFrames == null ? 0 : subFrames.length;
		parcel.writeInt(subFrameCount);
		if (subFrameCount > 0)
			parcel.writeStringArray(subFrames);
		
		parcel.writeLong(defaultFrameDuration);
		parcel.writeInt(animationType.ordinal());
		subFrameCount = subActionFrames == null ? 0 : subActionFrames.size();
		parcel.writeInt(subFrameCount);
		if (subFrameCount > 0) {
			// Entries go out in HashMap iteration order; the reader rebuilds a map, so the order
			// does not matter.
			for (String key : subActionFrames.keySet()) {
				parcel.writeString(key);
				ActionFrame[] subFrames = subActionFrames.get(key);
				parcel.writeInt(subFrames.length);
				parcel.writeTypedArray(subFrames, 0);
			}
		}
		parcel.writeInt(defaultFrameIndex);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ObjAction createFromParcel(Parcel in) {
			return new ObjAction(in);
		}
		
		public ObjAction[] newArray(int size) {
			return new ObjAction[size];
		}
	};

	/**
	 * Throws when actionId or the frames array is missing, since getInt and getJSONArray are used
	 * without defaults; each frame gets defaultFrameDuration as its fallback duration.
	 */
	public ObjAction(String resPath, JSONObject json) throws Throwable {
		actionId = json.getInt("actionId");
		try {
			// JSON type is 1-based: a missing value defaults to 1 and gives Hidden, 2 gives
			// General, and 0 or 3 is out of range and falls back to Hidden.
			actionType = ActionType.values()[JsonUtil.getJsonInt(json, "type", 1) - 1];
		} catch (Throwable t) {
			actionType = ActionType.Hidden;
		}
		name = new MString(json, "name");
		category = JsonUtil.getJsonString(json, "category", "");
		repeatCount = JsonUtil.getJsonInt(json, "repeat", 0);
		returnFrame = JsonUtil.getJsonInt(json, "repeatFrame", 1) - 1;
		actionData = JsonUtil.getJsonString(json, "actionData", null);
		
		defaultFrameDuration = JsonUtil.getJsonLong(json, "frameDuration", 0);
		JSONArray frames = json.getJSONArray("frames");
		int frameCount = frames.length();
		this.frames = new ActionFrame[frameCount];
		for (int i = 0; i < frameCount; i++) {
			JSONObject jsonFrame = frames.getJSONObject(i);
			this.frames[i] = new ActionFrame(resPath, jsonFrame, defaultFrameDuration);
		}
		
		// A comma-separated list. For "a,b" the arrays frames_a and frames_b are read and stored
		// under "a" and "b".
		String subFramesStr = JsonUtil.getJsonString(json, "subFrames");
		if (!StringHelper.isEmpty(subFramesStr)) {
			subFrames = subFramesStr.split(",");
			subActionFrames = new HashMap<>();
			for (int i = 0; i < subFrames.length; i++) {
				// The local JSONArray frames is reused here, and the local ActionFrame[] subFrames
				// shadows the field, so the map key comes from this.subFrames.
				frames = JsonUtil.getJsonArray(json, "frames_" + subFrames[i]);
				frameCount = frames.length();
				ActionFrame[] subFrames = new ActionFrame[frameCount];
				for (int j = 0; j < frameCount; j++) {
					JSONObject jsonFrame = frames.getJSONObject(j);
					subFrames[j] = new ActionFrame(resPath, jsonFrame, defaultFrameDuration);
				}
				subActionFrames.put(this.subFrames[i], subFrames);
			}
		}
		try {
			animationType = AnimationType.values()[JsonUtil.getJsonInt(json, "animationType", 1) - 1];
		} catch (Throwable t) {
			animationType = AnimationType.None;
		}
		// defaultFrame is also 1-based; the default of 1 gives index 0.
		defaultFrameIndex = JsonUtil.getJsonInt(json, "defaultFrame", 1) - 1;
	}
}
