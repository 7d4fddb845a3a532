/*
 * Holds one item placed in a room: its item key, position, facing side, z-order, room number and
 * an optional data string. The parsing constructor reads a '/'-separated record
 * (objId/itemId/x/y/direction/zOrder/data), and writeToStringBuffer writes the same layout back.
 * The same fields also travel through Parcels behind a version int. The copy constructor clones by
 * writing to a Parcel and reading it back, so any field added to the Parcel format is copied too.
 * The category is never stored; it is derived from itemId wherever itemId is set.
 */
package com.qualavik.mylittlepet.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjControlBase.HorizontalSide;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RoomItemInfo extends IdObject {
	protected String itemId;		// item Key
	protected float posX;
	protected float posY;
	ObjControlBase.HorizontalSide direction;	// Left or Right (Flipped)
	protected int zOrder;			// Z-Order in current Plane
	protected int roomNo;
	protected String itemData;
	
	/**
	 * Parses a '/'-separated item string.
	 */
	public RoomItemInfo(int roomNo, String itemData) {
		super();
		this.roomNo = roomNo;
		// The slash is escaped for the regex split. The first two fields are read outside the try,
		// so a record with fewer than two fields throws out of the constructor. Example:
		// "12/bed01/100.0/200.0/1/3/ " gives objId "12", itemId "bed01", zOrder 3 and a null
		// itemData.
		String[] datas = itemData.split("\\/");
		this.objId = datas[0];
		this.itemId = datas[1];
		category = ItemInfo.getItemCategoryFromUid(itemId);
		try {
			posX = Float.valueOf(datas[2]);
			posY = Float.valueOf(datas[3]);
			direction = HorizontalSide.values()[Integer.valueOf(datas[4])];
			zOrder = Integer.valueOf(datas[5]);
			this.itemData = datas[6];
			// An empty field or a single space means no data; writeToStringBuffer writes " " for
			// null data, so a null round-trips as null.
			if (this.itemData != null && (this.itemData.length() == 0 || this.itemData.equals(" "))) this.itemData = null;
			else {
				this.itemData = URLDecoder.decode(this.itemData, "utf-8");
			}
		}
		catch(Throwable e) {
			posX = 0;
			posY = 0;
			direction = HorizontalSide.Left;
			zOrder = 0;
			this.itemData = null;
		}
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Writers emit version 2. Version 1 parcels end after roomNo and carry no itemData.
		int version = in.readInt();
		itemId = in.readString();
		posX = in.readFloat();
		posY = in.readFloat();
		// Reads back the index the writer produces: 0 for Left, 1 for anything else.
		direction = HorizontalSide.values()[in.readInt()];
		zOrder = in.readInt();
		
		// The category is not in the parcel; it is recomputed from the item key just read.
		category = ItemInfo.getItemCategoryFromUid(itemId);
		roomNo = in.readInt();
		if (version > 1) {
			itemData = in.readString();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The field order below must match readFromParcel exactly. Fields added later need a
		// higher version and a matching version check on the read side.
		dest.writeInt(2);
		dest.writeString(itemId);
		dest.writeFloat(posX);
		dest.writeFloat(posY);
		dest.writeInt(direction == HorizontalSide.Left ? 0 : 1);
		dest.writeInt(zOrder);
		dest.writeInt(roomNo);
		dest.writeString(itemData);
	}

	@Override
	protected String getJsonKey() {
		return "itemUid";
	}
	
	public void writeToStringBuffer(StringBuffer sb, boolean isWallpaper, ArrayList<RoomItemInfo> itemImgs) {
		// A null objId marks an item not yet saved, and it is written as "0".
		if (objId == null) sb.append("0");
		else sb.append(objId);
		sb.append('/');
		sb.append(itemId);
		// Wallpaper records stop after objId/itemId. Parsing such a record makes the parsing
		// constructor fall into its default-value branch.
		if (isWallpaper) return;
		
		sb.append('/');
		sb.append(posX);
		sb.append('/');
		sb.append(posY);
		sb.append('/');
		sb.append(direction == HorizontalSide.Left ? 0 : 1);
		sb.append('/');
		sb.append(zOrder);
		sb.append('/');
		// Local file: or content: URIs are not inlined. The item is added to itemImgs, and "img_N"
		// is written instead, where N is its 1-based position after the add, so the first such
		// item gives "img_1".
		if (itemData == null || itemData.length() == 0) sb.append(" ");
		else if (itemData.startsWith("file:") || itemData.startsWith("content:")) {
			itemImgs.add(this);
			sb.append("img_");
			sb.append(itemImgs.size());
		}
		else {
			try {
				// URL-encoding keeps any '/' inside the data from breaking the split; the parsing
				// constructor decodes it. If encoding fails, the field after the last '/' is left
				// empty, which parses back to null.
				sb.append(URLEncoder.encode(itemData, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Create New Room Item
	 */
	public RoomItemInfo(int roomNo, String itemId, float posX, float posY, int zOrder) {
		// A null objId means the item has no saved id yet.
		objId = null;	// 최초 추가된 것 이다
		this.roomNo = roomNo;
		this.itemId = itemId;
		category = ItemInfo.getItemCategoryFromUid(itemId);
		this.posX = posX;
		this.posY = posY;
		this.direction = HorizontalSide.Left;
		this.zOrder = zOrder;
	}
	
	public RoomItemInfo(RoomItemInfo src) {
		// A deep copy of every parceled field, relying on writeToParcel and readFromParcel staying
		// symmetric.
		Parcel p = Parcel.obtain();
		src.writeToParcel(p, 0);
		byte[] buf = p.marshall();
		p.recycle();
		
		p = Parcel.obtain();
		p.unmarshall(buf, 0, buf.length);
		readFromParcel(p);
		p.recycle();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public RoomItemInfo createFromParcel(Parcel in) {
			return new RoomItemInfo(in);
		}

		@Override
		public RoomItemInfo[] newArray(int size) {
			return new RoomItemInfo[size];
		}
	};
	public RoomItemInfo(Parcel p) {
		super(p);
	}
	
	/**
	 * Sets the position and facing direction.
	 */
	public void setPosition(PointF pos, ObjControlBase.HorizontalSide direction) {
		this.posX = pos.x;
		this.posY = pos.y;
		this.direction = direction;
	}
	public void setPosXY(float posX, float posY) {
		this.posX = posX;
		this.posY = posY;
	}
	public void setObjId(String objId) {
		this.objId = objId;
	}
	public ObjControlBase.HorizontalSide getDirection() {
		return direction;
	}
	public String getItemData() {
		return itemData;
	}
	public String getItemId() {
		return itemId;
	}
	public float getPosX() {
		return posX;
	}
	public float getPosY() {
		return posY;
	}
	public int getRoomNo() {
		return roomNo;
	}
	public int getZOrder() {
		return zOrder;
	}
	public boolean isFloor() {
		return category == ItemInfo.ItemCategory.Floor;
	}
	public boolean isWallpaper() {
		return category == ItemInfo.ItemCategory.Wallpaper;
	}
	public void setDirection(ObjControlBase.HorizontalSide direction) {
		this.direction = direction;
	}
	public void setItemData(String itemData) {
		this.itemData = itemData;
	}
	public void setRoomNo(int roomNo) {
		this.roomNo = roomNo;
	}
	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/**
	 * Derived from itemId by the constructors and readFromParcel; isFloor and isWallpaper test it.
	 */
	ItemInfo.ItemCategory category;
}
