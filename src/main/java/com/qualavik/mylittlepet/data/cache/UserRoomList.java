/*
 * Keeps the user's rooms as an array that is restored from a Bundle or built from server JSON.
 * JSON whose isAll is anything but "N" replaces the list, and "N" merges entries by room number.
 * Lookups find a room by color or number, pick a default room, and search the items placed in
 * rooms other than a given one.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;

import util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRoomList extends FileBackedCache {
	UserRoomInfo[] rooms;

	
	@Override
	protected void restoreState(Bundle state) throws Throwable {
		Parcelable[] roomInfos = state.getParcelableArray("myRoomInfos");
		if (roomInfos == null) {
			// A missing array becomes an empty list rather than null.
			rooms = new UserRoomInfo[0];
		} else{
			rooms = new UserRoomInfo[roomInfos.length];
			for (int i=0; i<roomInfos.length; i++) {
				rooms[i] = (UserRoomInfo)roomInfos[i];
			}
		}
	}
	
	@Override
	protected void applyJson(JSONObject json, boolean saveToFile) {
		JSONArray ja = JsonUtil.getJsonArray(json, "data");
		if (ja == null)
			return;
		
		int count = ja.length();
		// Only the exact string "N" selects merging.
		boolean isAll = !"N".equals(JsonUtil.getJsonString(json, "isAll"));
		if (isAll) {
			rooms = new UserRoomInfo[count];
			for (int i=0; i<count; i++) {
				rooms[i] = new UserRoomInfo(JsonUtil.getJsonObject(ja, i));
			}
		} else {
			ArrayList<UserRoomInfo> arr = new ArrayList<>();
			for (UserRoomInfo room : rooms) {
				arr.add(room);
			}
			for (int i=0; i<count; i++) {
				UserRoomInfo newRoom = new UserRoomInfo(JsonUtil.getJsonObject(ja, i));
				// Merging matches on room number: a matching room is replaced at its position and
				// an unknown room is appended.
				int idx = indexOfRoom(arr, newRoom.getRoomNo());
				
				if (idx == -1) {
					arr.add(newRoom);
				} else {
					arr.remove(idx);
					arr.add(idx, newRoom);
				}
			}
			rooms = arr.toArray(new UserRoomInfo[0]);
		}
	}
	
	@Override
	protected void saveState(Bundle state) {
		state.putParcelableArray("myRoomInfos", rooms);
	}

	@Override
	public String getSectionKey() {
		return "rooms";
	}
	/**
	 * Linear scan; returns -1 when the room number is absent.
	 */
	int indexOfRoom(ArrayList<UserRoomInfo> arr, int roomNo) {
		int count = arr.size();
		for (int i=0; i<count; i++) {
			if (roomNo == arr.get(i).getRoomNo())
				return i;
		}
		return -1;
	}
	
	public UserRoomInfo findMyRoomByColor(int roomColor) {
		if (rooms == null) return null;
		for (UserRoomInfo room : rooms) {
			if (room.getColor() == roomColor)
				return room; 
		}
		return null;
	}
	public UserRoomInfo findMyRoomByNo(int roomNo) {
		if (rooms == null) return null;
		for (UserRoomInfo room : rooms) {
			if (room.getRoomNo() == roomNo)
				return room; 
		}
		return null;
	}
	/**
	 * Returns the first room marked default, otherwise the first room; returns null only for an
	 * empty or missing list.
	 */
	public UserRoomInfo getDefaultRoomInfo() {
		if (rooms == null || rooms.length == 0) {
			return null;
		}
		for (UserRoomInfo roomInfo : rooms) {
			if (roomInfo.isDefault())
				return roomInfo;
		}
		return rooms[0];
	}

	/**
	 * Counts items with this item id across every room except roomNo; a room that holds the item
	 * twice adds 2.
	 */
	public int getMyItemCount(String itemId, int roomNo) {
		int cnt = 0;
		for (UserRoomInfo roomInfo : rooms) {
			if (roomInfo.getRoomNo() != roomNo) {
				RoomItemInfo[] arr = roomInfo.getItemInfos();
				for (RoomItemInfo item : arr) {
					if (itemId.equals(item.getItemId())) {
						cnt++;
					}
				}
			}
		}
		return cnt;
	}

	public int getMyRoomCount() {
		if (rooms == null) return 0;
		return rooms.length;
	}

	public UserRoomInfo[] getMyRoomInfos() {
		return rooms;
	}

	/**
	 * Matches on the item's object id and returns true at the first hit in any other room.
	 */
	public boolean isInUseRoomItem(String objId, int roomNo) {
		for (UserRoomInfo roomInfo : rooms) {
			// 같은 방에 있는 것은 확인하지 않는다.
			if (roomInfo.getRoomNo() != roomNo) {
				RoomItemInfo[] arr = roomInfo.getItemInfos();
				for (RoomItemInfo item : arr) {
					if (objId.equals(item.getObjId())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
}
