/*
 * Keeps the user's toys as an array that is restored from a Bundle or built from server JSON. JSON
 * whose isAll is anything but "N" replaces the list, and "N" merges entries by object id. A
 * restore drops repeated object ids and writes the file back when it dropped any. findMyToyInfos
 * collects every toy that has a given item id.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.manager.AppState;

import util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserToyList extends FileBackedCache {
	MyItemInfo[] toys;

	
	@Override
	protected void restoreState(Bundle state) throws Throwable {
		Parcelable[] myToys = state.getParcelableArray("myToys");
		if (myToys == null) {
			toys = new MyItemInfo[0];
		} else{
			toys = new MyItemInfo[myToys.length];
			for (int i=0; i<myToys.length; i++) {
				toys[i] = (MyItemInfo)myToys[i];
			}
			// Deduplication runs only when a saved array was present.
			checkDuplicated();
		}
	}
	
	@Override
	protected void applyJson(JSONObject json, boolean saveToFile) {
		JSONArray ja = JsonUtil.getJsonArray(json, "data");
		if (ja == null)
			return;
		
		int count = ja.length();
		boolean isAll = !"N".equals(JsonUtil.getJsonString(json, "isAll"));
		try {
		if (isAll) {
			// Filled in a local array so that a parse failure leaves toys unchanged.
			MyItemInfo[] newToys = new MyItemInfo[count];
			for (int i=0; i<count; i++) {
				newToys[i] = new MyItemInfo(JsonUtil.getJsonObject(ja, i));
			}
			toys = newToys;
		} else {
			ArrayList<MyItemInfo> arr = new ArrayList<>();
			for (MyItemInfo room : toys) {
				arr.add(room);
			}
			for (int i=0; i<count; i++) {
				MyItemInfo newToy = new MyItemInfo(JsonUtil.getJsonObject(ja, i));
				// A matching object id is replaced at its position; a new one is appended.
				int idx = indexOfItem(arr, newToy.getObjId());
				
				if (idx == -1) {
					arr.add(newToy);
				} else {
					arr.remove(idx);
					arr.add(idx, newToy);
				}
			}
			toys = arr.toArray(new MyItemInfo[0]);
		}
		} catch (JSONException e) {	// an entry without its id: the list stays as it was
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the first toy for each object id and keeps their order, so [A, B, A'] becomes [A, B];
	 * the file is saved only when something was removed.
	 */
	public void checkDuplicated() {
		if (toys != null && toys.length != 0) {
			HashMap<String, Boolean> checkMap = new HashMap<String, Boolean>();
			ArrayList<MyItemInfo> arr = new ArrayList<MyItemInfo>();
			for (MyItemInfo p : toys) {
				String itemUid = p.getObjId();
				if (!checkMap.containsKey(itemUid)) {
					arr.add(p);
					checkMap.put(itemUid,  true);
				}
			}
			// duplicate data found...
			if (arr.size() != toys.length) {
				toys = arr.toArray(new MyItemInfo[0]);
				
				saveToFile(AppState.getInstance().getContext());
			}
		}
	}
	
	@Override
	protected void saveState(Bundle state) {
		state.putParcelableArray("myToys", toys);
	}

	@Override
	public String getSectionKey() {
		return "toys";
	}
	
	/**
	 * Linear scan by object id; returns -1 when the id is absent.
	 */
	int indexOfItem(ArrayList<MyItemInfo> arr, String objId) {
		int count = arr.size();
		for (int i=0; i<count; i++) {
			if (objId.equals(arr.get(i).getObjId()))
				return i;
		}
		return -1;
	}

	/**
	 * Returns every toy with this item id, or an empty array when none matches.
	 */
	public MyItemInfo[] findMyToyInfos(String itemId) {
		ArrayList<MyItemInfo> arr = new ArrayList<>();
		for (MyItemInfo info : toys) {
			if (info.getItemId().equals(itemId)) {
				arr.add(info);
			}
		}
		return arr.toArray(new MyItemInfo[0]);
	}
}
