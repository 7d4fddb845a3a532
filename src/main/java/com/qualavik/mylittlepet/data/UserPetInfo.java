/*
 * Describes a pet the user owns: pet id, points, day, status, friend, adoption, room and dates,
 * plus a per-heart-type cooldown map. It is built either from JSON, taking the last feed time and
 * the new-adopted flag from PrefStore entries keyed by objId, or from a Parcel. The Parcel's
 * leading version tag lets older layouts still load. The cooldown map lives only in memory.
 * canReceiveHeart checks it, setHeartReceived creates or updates entries, and getLastHeartTimes
 * and updateLastHeartTimes export and restore it.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;

import util.JsonUtil;
import util.Logger;
import util.PrefStore;

import java.util.HashMap;

import org.json.JSONObject;

public class UserPetInfo extends UserInfoBase {
	
	protected String versionTag;   // 버전 체크 용
	protected String petId;
	protected int point;
	protected int day;
	protected int status;
	protected String friendUid;
	protected String adopt;
	protected long indate;
	protected String giftMessage;
	protected int alterName;
	protected long lastFeedTime;
	protected long regDate;
	protected String friendName;
	protected int roomNo;
	
	/**
	 * It is keyed by heart type and is not parceled, so a parceled copy starts empty unless
	 * updateLastHeartTimes refills it.
	 */
	protected HashMap<String, PetHeartCoolTime> heartCoolTimes = new HashMap<String, PetHeartCoolTime>();
	
	protected UserPetInfo() {
	}
	
	public boolean canReceiveHeart(String heartType, long coolTime, long serverTime) {
		PetHeartCoolTime coolTimeInfo = heartCoolTimes.get(heartType);
		// No record for this heart type means none has been received yet, so the heart is allowed.
		if (coolTimeInfo == null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_HEART, String.format("Heart Avail(No Record) - objId : %s, heartType : %s, CoolTime : %dms", objId, heartType, coolTime));
			return true;
		}
		return coolTimeInfo.isAvailable(coolTime, serverTime);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		versionTag = in.readString(); 
		// The oldest layout has no tag, and its first string is the petId itself; tagged layouts
		// start with "vN".
		if (versionTag.startsWith("v") == false) {		// 버전 태그가 없는 형식 => 첫 문자열은 petId
			petId = versionTag;
			versionTag = null;
		} else petId = in.readString();
		
		point = in.readInt();
		day = in.readInt();
		status = in.readInt();
		friendUid = in.readString();
		// A retired slot; its value is discarded, and the writer puts null there to keep the
		// layout.
		in.readString();
		indate = in.readLong();
		
		if (versionTag != null) {
			// Example: "v8" reads every field through regDate. "v4" stops after lastFeedTime,
			// because adopt needs 5, so v4 reads the same as v3.
			int vIndex = Integer.valueOf(versionTag.substring(1));
			giftMessage = in.readString();
			
			if ( vIndex >= 2) {
				alterName = in.readInt();
				
				if (vIndex >= 3) {
					lastFeedTime = in.readLong();
					
					if (vIndex >= 5) {
						adopt = in.readString();
						
						if (vIndex >= 6) {
							roomNo  = in.readInt();
							
							if (vIndex >= 7) {
								friendName = in.readString();
								
								if (vIndex >= 8) {
									regDate = in.readLong();
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected String getJsonKey() {
		return "petUid";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The newest tag and every field are always written, in the order of the nested reads. A
		// new field needs a higher tag and one more nested vIndex check.
		dest.writeString("v8");
		dest.writeString(petId);
		dest.writeInt(point);
		dest.writeInt(day);
		dest.writeInt(status);
		dest.writeString(friendUid);
		dest.writeString(null);
		dest.writeLong(indate);
		dest.writeString(giftMessage);
		dest.writeInt(alterName);
		dest.writeLong(lastFeedTime);
		dest.writeString(adopt);
		dest.writeInt(roomNo);
		dest.writeString(friendName);
		dest.writeLong(regDate);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public UserPetInfo createFromParcel(Parcel in) {
			return new UserPetInfo(in);
		}

		@Override
		public UserPetInfo[] newArray(int size) {
			return new UserPetInfo[size];
		}
	};
	
	public UserPetInfo(Parcel p) {
		super(p);
	}
	public UserPetInfo(JSONObject obj) {
		super(obj);
		petId = JsonUtil.getJsonString(obj, "petId");
		point = JsonUtil.getJsonInt(obj, "point", 0);
		day = JsonUtil.getJsonInt(obj, "day", 0);
		status = JsonUtil.getJsonInt(obj, "status", 1);
		friendUid = JsonUtil.getJsonString(obj, "friendUid");
		// Falls back to the "visitUid" key when "friendUid" is absent.
		if (friendUid == null) friendUid = JsonUtil.getJsonString(obj, "visitUid");
		giftMessage = JsonUtil.getJsonString(obj, "giftMessage", null);
		alterName = JsonUtil.getJsonInt(obj, "alterName", 0);
		// The feed time is not in the JSON. A first load with no stored value seeds it with the
		// device clock and persists it.
		lastFeedTime = PrefStore.getLongValue(AppState.getInstance().getContext(), "lastFeedTime" + objId, 0);
		if (lastFeedTime == 0) {
			lastFeedTime = System.currentTimeMillis();
			PrefStore.setLongValue(AppState.getInstance().getContext(), "lastFeedTime" + objId, lastFeedTime);
		}
		adopt = JsonUtil.getJsonString(obj, "adopt");
		roomNo = JsonUtil.getJsonInt(obj, "roomNo", 1);
		// A missing or zero room number becomes 1, so rooms count from 1.
		if (roomNo == 0) roomNo = 1;
		friendName = JsonUtil.getJsonString(obj, "friendName");
		if (friendName == null) friendName = JsonUtil.getJsonString(obj, "nickname");
		// Example: 1000 seconds becomes 1,000,000 ms; a missing value stays 0.
		regDate = JsonUtil.getJsonLong(obj, "regDate", 0) * 1000;		// 초 단위 값을 밀리초로 변환
	}

	public void renamePet(String petName)
	{
		this.userName = petName;
	}
	public void setFriendUid(String friendUid) {
		this.friendUid = friendUid;
	}
	
	public void setHeartReceived(String heartType, long coolTime, long now) {
		PetHeartCoolTime info = heartCoolTimes.get(heartType);
		if (info == null) {
			// The first reception of this heart type creates a record; later ones update the
			// existing record with now.
			info = new PetHeartCoolTime(heartType, coolTime);
			heartCoolTimes.put(heartType, info);
		} else {
			if (Logger.canLog) {
				float oldRatio = info.getRatio();
				// The logging branch performs the same update and only adds the ratio read before
				// and after it.
				info.updateCoolTime(coolTime, now);
				float newRatio = info.getRatio();
				Logger.writeLog(Logger.TAG_HEART, String.format("Update Heart Ratio - objId : %s, heartType : %s, CoolTime : %dms, OldRatio : %.1f, NewRatio : %.1f, New Time : %dms", objId, heartType, now, oldRatio, newRatio, (int)(now * newRatio)));
			} else info.updateCoolTime(coolTime, now);
		}
	}
	public void updateFeedTime(long time) {
		lastFeedTime = time;
		// It is persisted so that the JSON constructor reloads the value instead of reseeding it.
		PrefStore.setLongValue(AppState.getInstance().getContext(), "lastFeedTime" + objId, lastFeedTime);
		if (Logger.canLog) {
			Time t = new Time();
			t.set(time);
			Logger.writeLog(Logger.TAG_LIFECYCLE, String.format("Update Feed Time - %02d:%02d:%02d", t.hour, t.minute, t.second));
		}
	}
	public void updateLastHeartTimes(PetHeartCoolTime[] lastTimes) {
		// A null array is ignored. Each entry replaces the record for its heart type, and other
		// types are kept.
		if (lastTimes == null) return;
		
		for(PetHeartCoolTime coolInfo: lastTimes) {
			heartCoolTimes.put(coolInfo.getHeartType(), coolInfo);
		}
	}
	public int getAlterName() { return 1; }
	public String getAdopt() {
		return adopt;
	}
	public int getDay() {
		return day;
	}
	public HelloPetFriend getFriendInfo() {
		return new HelloPetFriend(this);
	}
	public String getFriendName() {
		// A null friend name falls back to a generic string resource.
		if (friendName == null) return PetUtils.getResString(R.string.common_ui_friend);
		return friendName;
	}
	public String getFriendUid() {
		return friendUid;
	}
	public String getGiftMessage() {
		return giftMessage;
	}
	public long getIndate() {
		return indate;
	}
	public long getLastFeedTime() {
		return lastFeedTime;
	}
	public PetHeartCoolTime[] getLastHeartTimes() {
		// A snapshot array whose order follows HashMap iteration, which is not defined.
		return heartCoolTimes.values().toArray(new PetHeartCoolTime[0]);
	}
	public String getPetId() {
		return petId;
	}
	public long getRegDate() {
		return regDate;
	}
	public long getRoomNo() {
		return roomNo;
	}
	public int getStatus() { return status; }
	public boolean isNewAdopted() {
		// The flag lives in preferences keyed by objId, not in this object, so it survives
		// reloads. After setNewAdopted(false) removes the key, the default of false is returned.
		return PrefStore.getBoolValue(AppState.getInstance().getContext(), "newAdopted_" + objId, false);
	}
	public void setInDate(long inDate) {
		this.indate = inDate;
	}
	public void setNewAdopted(boolean b) {
		if (b) PrefStore.setBoolValue(AppState.getInstance().getContext(), "newAdopted_" + objId, true);
		else PrefStore.removeValue(AppState.getInstance().getContext(), "newAdopted_" + objId);
	}
	public void setRoomNo(int roomNo) {
		this.roomNo = roomNo;
	}
	
	
}
