/*
 * Describes one room: its number, name, colour, flags and the items placed in it, built from
 * server JSON or restored from a Parcel. The JSON constructor splits a comma-separated items
 * string into RoomItemInfo entries tied to the room number. writeToParcel and readFromParcel must
 * keep the same field order, led by a version int. copyRoomInfo makes a separate object by
 * marshalling this one through a Bundle and reading it back.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

import util.FileUtils;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class UserRoomInfo extends TaggedData implements Parcelable {
	protected int roomNo;
	protected RoomItemInfo[] itemInfos;
	protected boolean defaultFlag;
	protected String roomName;
	protected int color;
	protected int alterName;
	
	public UserRoomInfo() {
		itemInfos = new RoomItemInfo[0];
	}
	
	public int getAlterName() { return alterName; }
	public int getColor() { return color; }
	public RoomItemInfo[] getItemInfos() { return itemInfos; }
	/**
	 * An empty stored name falls back to the default room name string resource.
	 */
	public String getRoomName() { 
		if (StringHelper.isEmpty(roomName))
			return PetUtils.getResString(R.string.myroom_ui_def_room_name);
		return roomName; 
	}
	public int getRoomNo() { return roomNo; }
	/**
	 * Linear scan by object id; objId must be non-null because equals is called on it.
	 */
	public boolean hasIteminfo(String objId) {
		RoomItemInfo[] infos = itemInfos;
		for (RoomItemInfo info : infos) {
			if (objId.equals(info.getObjId()))
				return true;
		}
		
		return false;
	}
	public boolean isDefault() { return defaultFlag; }
	public void setAlterName(int v) { alterName = v; }
	public void setIsDefault(boolean v) { defaultFlag = v; }
	public void setItemInfos(RoomItemInfo[] values) { itemInfos = values; }
	public void setRoomName(String name) { roomName = name; }
		
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Leading version int; readFromParcel reads it first so the later fields stay aligned.
		dest.writeInt(1);
		dest.writeParcelableArray(itemInfos, flags);
		dest.writeInt(roomNo);
		dest.writeString(roomName);
		dest.writeInt(defaultFlag ? 1 : 0);
		dest.writeInt(color);
		dest.writeInt(alterName);
	}
	
	protected void readFromParcel(Parcel src) {
		int version = src.readInt();
		
		// readParcelableArray yields Parcelable[], so entries are cast into a typed array; a null
		// array becomes an empty one, so itemInfos does not end up null.
		Parcelable[] infos = src.readParcelableArray(RoomItemInfo.class.getClassLoader());
		if (infos != null) {
			int i = infos.length;
			itemInfos = new RoomItemInfo[i];
			for (; i > 0; i--) {
				itemInfos[i-1] = (RoomItemInfo)infos[i-1];
			}
		}
		else
			itemInfos = new RoomItemInfo[0];
		
		roomNo = src.readInt();
		roomName = src.readString();
		defaultFlag = (src.readInt() == 1);
		color = src.readInt();
		alterName = src.readInt();
	}
	
	/**
	 * Missing numeric fields default to 1, and isDefault counts as true only for the exact string
	 * "Y".
	 */
	public UserRoomInfo(JSONObject root) {
		roomName = JsonUtil.getJsonString(root, "roomName");
		roomNo = JsonUtil.getJsonInt(root, "roomNo", 1);
		color = JsonUtil.getJsonInt(root, "color", 1);
		defaultFlag = "Y".equals(JsonUtil.getJsonString(root, "isDefault"));
		alterName = JsonUtil.getJsonInt(root, "alterName", 1);
		
		String items = JsonUtil.getJsonString(root, "items");
		if (items == null) {
			itemInfos = new RoomItemInfo[0];
		}
		else {
			// An items value of "a,b,c" yields three RoomItemInfo entries, each built with the
			// roomNo read above.
			String[] itemArray = items.split(",");
			int count = itemArray.length;
			itemInfos = new RoomItemInfo[count];
			for (int i = 0; i < count; i++)
				itemInfos[i] = new RoomItemInfo(roomNo, itemArray[i]);
		}
	}
	
	public UserRoomInfo(Parcel src) {
		readFromParcel(src);
	}
	
	/**
	 * Writes the Bundle to bytes, then rebuilds it in a fresh Parcel, so the returned room and its
	 * items are new objects rather than shared references.
	 */
	public UserRoomInfo copyRoomInfo() {
		Bundle bd = new Bundle();
		UserRoomInfo info = this;
		bd.putParcelable("t", info);
		Parcel p = Parcel.obtain();
		bd.writeToParcel(p, 0);
		byte[] pp = p.marshall();
		p.recycle();
		p = Parcel.obtain();
		bd =  FileUtils.readBundleFromMemory(UserRoomInfo.class.getClassLoader(), p, pp);
		p.recycle();
		info = (UserRoomInfo)bd.getParcelable("t");
		return info;
	}
	
	/**
	 * Used by Parcel and Bundle to rebuild instances, including inside copyRoomInfo.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserRoomInfo createFromParcel(Parcel source) {
        	return new UserRoomInfo(source);
        }

        public UserRoomInfo[] newArray(int size) {
        	return new UserRoomInfo[size];
        }
    };
}
