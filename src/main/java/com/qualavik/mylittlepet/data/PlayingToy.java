/*
 * Tracks a toy placed in a room: owner uid, item id, remaining play time and position.
 * decreaseRemainTime counts the time down and removes the toy through PlayingToyManager when it
 * runs out. The parcel starts with version 2; data written without a room number reads back as
 * room 1.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.PlayingToyManager;

public class PlayingToy implements Parcelable {
	public String memberUid;
	public String itemId;
	public long remainTime;
	public float x;
	public float y;
	public int roomNo;

	public PlayingToy(String memberUid, String itemId, long remainTime, float x, float y, int roomNo)
	{
		this.memberUid = memberUid;
		this.itemId = itemId;
		this.remainTime = remainTime;
		this.x = x;
		this.y = y;
		this.roomNo = roomNo;
	}

	/**
	 * Returns true whenever the time ends at or below zero, clamping it to 0 and asking the
	 * manager to remove this toy on each such call.
	 */
	public boolean decreaseRemainTime(long delta)
	{
		remainTime -= delta;

		if (remainTime <= 0) {
			remainTime = 0;
			PlayingToyManager.getInstance().removeToyItem(this);
			return true;
		}
		return false;
	}

	public int getRoomNo() {
		return roomNo;
	}

	public void updatePosition(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(2);
		dest.writeString(memberUid);
		dest.writeString(itemId);
		dest.writeLong(remainTime);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeInt(roomNo);
	}

	protected PlayingToy(Parcel in) {
		int version = in.readInt();
		memberUid = in.readString();
		itemId = in.readString();
		remainTime = in.readLong();
		x = in.readFloat();
		y = in.readFloat();
		roomNo = 1;

		if (version >= 2)
			roomNo = in.readInt();
	}

	public static final Creator<PlayingToy> CREATOR = new Creator<PlayingToy>() {
		@Override
		public PlayingToy createFromParcel(Parcel in) {
			return new PlayingToy(in);
		}

		@Override
		public PlayingToy[] newArray(int size) {
			return new PlayingToy[size];
		}
	};
}
