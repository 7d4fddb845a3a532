package com.qualavik.mylittlepet.pet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import util.JsonUtil;

public class ItemInfo extends ObjInfo {
	public enum ItemCategory { None, Wallpaper, Floor, WallDeco, FloorDeco, PetItem, Toy };
	public enum ToyType { None, Kong, Bubble, Fly };

	ItemCategory category;
	String extra;
	Uri param;

	public static ItemCategory getItemCategoryFromUid(String strUid) {
		// The first matching prefix wins, e.g. "1203" gives Floor; an unknown prefix gives None,
		// and a null id throws.
		if(strUid.startsWith("11"))
			return ItemCategory.Wallpaper;
		else if(strUid.startsWith("12"))
			return ItemCategory.Floor;
		else if(strUid.startsWith("13"))
			return ItemCategory.WallDeco;
		else if(strUid.startsWith("14"))
			return ItemCategory.FloorDeco;
		else if(strUid.startsWith("15"))
			return ItemCategory.PetItem;
		else if(strUid.startsWith("16"))
			return ItemCategory.Toy;

		return ItemCategory.None;
	}

	public static String getItemCategoryName(ItemCategory category) {
		// Any category without its own case, including None, gets the fallback name.
		switch(category) {
			case Wallpaper: return "벽";
			case Floor: return "바닥";
			case WallDeco: return "벽장식";
			case FloorDeco: return "바닥장식";
			case PetItem: return "펫용품";
			case Toy: return "장난감";
			default: return "기타";
		}
	}

	public static ToyType getToyTypeFromItemId(String itemId) {
		// Checks four-digit prefixes within the toy range, e.g. "161205" gives Bubble; other ids
		// give None.
		if(itemId.startsWith("1611"))
			return ToyType.Kong;
		else if(itemId.startsWith("1612"))
			return ToyType.Bubble;
		else if(itemId.startsWith("1613"))
			return ToyType.Fly;

		return ToyType.None;
	}

	public ItemInfo(JSONObject itemObj)
	{
		super(itemObj);

		category = getItemCategoryFromUid(objId);
		extra = JsonUtil.getJsonString(itemObj, "extra", null);

		String strParam = JsonUtil.getJsonString(itemObj, "param", null);
		// An empty extra is stored as null, so callers only need a null check.
		if(extra != null && extra.length() == 0) extra = null;

		if(strParam != null && strParam.length() > 0) {
			param = Uri.parse("http://" + strParam);
		}
	}

	public ItemCategory getItemCategory() {
		return category;
	}
	public String getExtra() { return extra; }
	public Uri getParam() { return param; }

	@Override
	public String targetType() {
		// The category ordinal as text, e.g. Floor gives "2".
		return "" + category.ordinal();
	}

	@Override
	protected void readFromParcel(Parcel src) {
    	super.readFromParcel(src);
    	extra = src.readString();

    	// The category is not in the parcel, so it is derived again from the id.
    	category = getItemCategoryFromUid(objId);

    	String strParam = src.readString();
    	if(strParam != null && strParam.length() > 0) {
			param = Uri.parse(strParam);
		}
	}
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	super.writeToParcel(dest, flags);
    	dest.writeString(extra);
    	// A missing param is written as a null string and read back as no param.
    	if(param == null) {
			dest.writeString(null);
		}else {
			dest.writeString(param.toString());
		}
	}

    public ItemInfo(Parcel src)
    {
    	super(src);
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public ItemInfo createFromParcel(Parcel source) {
            return new ItemInfo(source);
        }

        @Override
        public ItemInfo[] newArray(int size) {
            return new ItemInfo[size];
        }};

}
