/*
 * Holds one settings row: its type, preference key, title, description, current value as a string,
 * and the names of the display-name and stored-value string arrays. A multi-select value is a
 * comma-joined string, which updateHashMap mirrors into valueHashMap for lookups. Constructors
 * taking int ids resolve the title and description through PetUtils when the item is built. Header
 * constructors set only the type and title.
 */
package com.qualavik.mylittlepet.animation;

import com.qualavik.mylittlepet.manager.PetUtils;

import util.StringHelper;

import java.util.HashMap;

public class SettingItem {
	/**
	 * Ordinals serve as adapter view types, so each constant adds one view type.
	 */
	public enum ItemType {
		Header,
		List,
		MultiList,
		CheckBox,
		Button,
		Custom
	};
	
	public SettingItem(ItemType itemType, String key, String title, String desc, String value) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
	}
	
	/**
	 * Replaces the map with one key per comma-separated part. Example: "a,b" gives {a, b}. An
	 * empty value gives an empty map, and duplicate parts collapse into one key.
	 */
	public void updateHashMap() {
		this.valueHashMap = new HashMap<String, Boolean>();
		if (!StringHelper.isEmpty(this.value)) {
			String[] values = this.value.split(",");
			for (int i=0; i<values.length; i++) {
				valueHashMap.put(values[i], true);
			}
		}
	}
	
	public SettingItem(ItemType itemType, String key, int strRes, int descRes, String value) {
		this.itemType = itemType;
		this.key = key;
		this.title = PetUtils.getResString(strRes);
		this.description = PetUtils.getResString(descRes);
		this.value = value;
	}
	
	public SettingItem(ItemType itemType, String key, String title, String desc, String value, String resId, String resValueId) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
	}
	
	public SettingItem(ItemType itemType, String key, String title, String desc, String value, String resId, String resValueId, boolean isPref) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}
	
	public SettingItem(ItemType itemType, String key, int strRes, int descRes, String value, String resId, String resValueId, boolean isPref) {
		this.itemType = itemType;
		this.key = key;
		this.title = PetUtils.getResString(strRes);
		this.description = PetUtils.getResString(descRes);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}
	
	public SettingItem(ItemType itemType, String key, int strRes, int descRes, String value, String resId, String resValueId, boolean isPref, boolean useMaskView) {
		this.itemType = itemType;
		this.key = key;
		this.title = PetUtils.getResString(strRes);
		this.description = PetUtils.getResString(descRes);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.useMaskView = useMaskView;
	}
	
	public SettingItem(ItemType itemType, String key, String title, String desc, String value, String resId, String resValueId, boolean isPref, String clearKey) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.clearKey = clearKey;
	}
	
	public SettingItem(String strTitle) {
		this.itemType = ItemType.Header;
		this.title = strTitle;
	}
	
	public SettingItem(int strTitleRes) {
		this.itemType = ItemType.Header;
		this.title = PetUtils.getResString(strTitleRes);
	}
	
	public ItemType itemType;
	public String key;
	public String title;
	public String description;
	public String value;
	public String resId;
	public String resValueId;
	/**
	 * Key of another item whose value is reset to "" when this item's list choice changes.
	 */
	public String clearKey;
	
	/**
	 * When true, the adapter loads and saves value under key through PrefStore.
	 */
	public boolean isPref;
	public boolean useMaskView;
	/**
	 * Null until updateHashMap is called.
	 */
	public HashMap<String, Boolean> valueHashMap;
}
