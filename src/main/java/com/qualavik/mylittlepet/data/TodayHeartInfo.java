/*
 * Counts hearts given today for one pet and heart type, with heartDay marking which day the count
 * belongs to. Reading through getTodayHeart resets the count to zero and moves heartDay to the
 * current server time when the day has changed. addTodayCount calls it first, so an add never
 * lands on a previous day's count. The Parcel format leads with version int 1.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.ServerTimeUtil;

import util.DateTimeUtils;
import util.Logger;

public class TodayHeartInfo implements Parcelable {
	String petUid;
	String heartType;
	int todayHeart;
	long heartDay;
	
	public TodayHeartInfo(String petUid, String heartType, int todayHeart, long heartDay) 
	{
		this.petUid = petUid;
		this.heartType = heartType;
		this.todayHeart = todayHeart;
		this.heartDay = heartDay;
	}
	
	/**
	 * Adds to today's count. Like getTodayHeart, it first rolls over to a new
	 * day when the server day differs from heartDay.
	 */
	public void addTodayCount(int heartCount)
	{
		getTodayHeart();
		todayHeart += heartCount;
	}
	
	public String getHeartType() {
		return heartType;
	}
	
	public String getPetUid() {
		return petUid;
	}
	
	public int getTodayHeart()
	{
		// 같은 날인지 체크하여 다른 날이면 0으로 초기화 해준다
		long currentTime = ServerTimeUtil.getCurrentServerTime();
		// Example: heartDay is yesterday at 23:00 and the server time is today at 09:00. The days
		// differ, so heartDay becomes now and 0 is returned.
		if(DateTimeUtils.isSameDay(currentTime, heartDay) == false)
		{
			if(Logger.canLog)
			{
				Logger.writeLog(Logger.TAG_HEART, "Heart Day Change : "+petUid+"_"+heartType);
			}
			
			heartDay = currentTime;
			todayHeart = 0;
		}
		
		return todayHeart;
	}

	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// A version marker for future layouts; the Parcel constructor reads and discards it.
		dest.writeInt(1);
		dest.writeString(petUid);
		dest.writeString(heartType);
		dest.writeInt(todayHeart);
		dest.writeLong(heartDay);
	}
	
	public static final Parcelable.Creator<TodayHeartInfo> CREATOR = new Parcelable.Creator<TodayHeartInfo>() {
		@Override
		public TodayHeartInfo createFromParcel(Parcel in) {
			return new TodayHeartInfo(in);
		}

		@Override
		public TodayHeartInfo[] newArray(int size) {
			return new TodayHeartInfo[size];
		}
	};
	
	protected TodayHeartInfo(Parcel in)
	{
		// Skipped; only one layout exists so far.
		in.readInt();	// version
		petUid = in.readString();
		heartType = in.readString();
		todayHeart = in.readInt();
		heartDay = in.readLong();
	}
}
