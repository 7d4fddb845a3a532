/*
 * Describes a downloadable resource entry, whose subclasses report "pet" or "item" from
 * getResType, with four resource URLs and their sizes, sale terms and an event window. Values
 * arrive three ways: the JSON constructor reads URLs, sizes and display flags, updateSaleInfo
 * later fills the sale fields from a JSON record or another instance, and saved copies come back
 * from a Parcel or a Bundle. The Parcel form carries a version tag so readFromParcel can still
 * read older layouts, and subclasses append their own fields after the base ones. isInSale and
 * isEvent compare the stored millisecond windows with the server clock.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;

import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;

import util.JsonUtil;

import org.json.JSONObject;

public abstract class RawDataBase extends IdObject  {
	/** Return objectId as resource ID */
	@Override
	protected String getJsonKey() { return "id"; }

	public abstract String getResType();

	String zipUrl;
	String infoUrl;
	String scenarioUrl;
	String iconUrl;
	long zipSize;
	long infoSize;
	long scenarioSize;
	long iconSize;
	
	/// update flags
	boolean starting;
	boolean special;
	boolean paid;
	
	/// Sale 정보
	boolean hot;
	boolean limit;
	long limitBeginDate;
	long limitEndDate;
	int limitTotal;
	int limitRest;
	int totalUserCount;
	boolean newFlag;
	int socialPoint;
	String cost;
	int costForAction;
	int cookieCost;
	
	/// Event 정보
	long	eventBeginDate;
	long	eventEndDate;
	String linkUrl;
	
	/// Intro 정보
	boolean intro;	//!< 서버에서 읽어올때는 String (N: false, 이외: true)
	
	String grade;

	int heartCnt;

	int adCnt;
	
	public int errorCount = 0;
	
	public String getZipUrl() {
		return zipUrl;
	}
	public String getInfoUrl() {
		return infoUrl;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getScenarioUrl() {
		return scenarioUrl;
	}
	public long getZipSize() {
		return zipSize;
	}
	public long getInfoSize() {
		return infoSize;
	}
	public long getIconSize() {
		return iconSize;
	}
	public long getScenarioSize() {
		return scenarioSize;
	}
	public boolean isStarting() {
		return starting;
	}
	public boolean isSpecial() {
		return special;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public boolean isPaid() { return paid; }
	/// Sale 정보
	public boolean isHot() { return hot; }
	public boolean isLimit() { return limit; }
	public long getLimitBeginDate() { return limitBeginDate; }
	public long getLimitEndDate() { return limitEndDate; }
	public int getLimitTotal() { return limitTotal; }
	public int getLimitRest() { return limitRest; }
	public int getTotalUserCount() { return totalUserCount; }
	public int getSocialPoint() { return socialPoint; }
	public String getCost() { return cost; }
	public int getCostForAction() { return costForAction; }
	public boolean isNew() { return newFlag; }
	public int getCookieCost() { return cookieCost; }
	public int getHeartCnt() { return heartCnt; }
	
	/**
	 * Both bounds are strict, so the event is active only between begin and end. There is no zero
	 * shortcut like the one in isInSale: with both dates 0, a positive server time is never below
	 * 0, so this returns false.
	 */
	public boolean isEvent() {
		long currentDate = ServerTimeUtil.getCurrentServerTime();
		return (currentDate > eventBeginDate && currentDate < eventEndDate);
	}
	public long getEventBeginDate() { return eventBeginDate; }
	public long getEventEndDate() { return eventEndDate; }

	public boolean isIntro() { return intro; }

	public int getAdCnt() { return adCnt; }

	public String getGrade() { return grade; }

	public boolean isInSale() {
		// 시작일, 종료일이 전부 0이면 무조건 표시
		if (limitBeginDate == 0 && limitEndDate == 0) {
			return true;
		}
		
		// Otherwise both bounds are strict, so at exactly limitBeginDate or limitEndDate this
		// reports false. If only the begin is 0 and an end is set, the entry stays in sale until
		// that end time.
		long currentDate = ServerTimeUtil.getCurrentServerTime();
		return (currentDate > limitBeginDate) && (currentDate < limitEndDate);
	}
	
	/**
	 * Reads only resource URLs, sizes and display flags. Sale and event fields keep their defaults
	 * until updateSaleInfo is called. The flag fields are true only for the exact string "Y".
	 */
	public RawDataBase(JSONObject src) {
		super(src);
		zipUrl = JsonUtil.getJsonString(src, "zip");
		infoUrl = JsonUtil.getJsonString(src, "info");
		scenarioUrl = JsonUtil.getJsonString(src, "scenario");
		iconUrl = JsonUtil.getJsonString(src, "icon");
		zipSize = JsonUtil.getJsonLong(src, "zipSize", 0);
		infoSize = JsonUtil.getJsonLong(src, "infoSize", 0);
		scenarioSize = JsonUtil.getJsonLong(src, "scenarioSize", 0);
		iconSize = JsonUtil.getJsonLong(src, "iconSize", 0);
		
		starting = "Y".equals(JsonUtil.getJsonString(src, "isStarting"));
		special = "Y".equals(JsonUtil.getJsonString(src, "special"));
		
		linkUrl = JsonUtil.getJsonString(src, "linkUrl");
		// This is the reverse test: any value other than "N" gives true.
		intro = !"N".equals(JsonUtil.getJsonString(src, "isIntro"));
		grade = JsonUtil.getJsonString(src, "grade");
		adCnt = JsonUtil.getJsonInt(src, "adCnt", 0);
	}
	public RawDataBase(Parcel in) {
		super(in);
	}
	/**
	 * Fields come solely from restoreInstanceState under the given key prefix, which also sets
	 * objId.
	 */
	public RawDataBase(Bundle in, String prefix) {
		restoreInstanceState(in, prefix);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// The first string identifies the layout. Current writers put a tag such as "v10" before
		// zipUrl, while an unversioned layout starts directly with zipUrl and ends after cost.
		String version;
		String tempStr = in.readString();
		if (!tempStr.startsWith("v")) {
			zipUrl = tempStr;
			version = null;
		}
		else {
			version = tempStr;
			zipUrl = in.readString();
		}
		infoUrl = in.readString();
		scenarioUrl = in.readString();
		hot = (in.readInt() == 1);
		paid = (in.readInt() == 1);
		limit = (in.readInt() == 1);
		limitBeginDate = in.readLong();
		limitEndDate = in.readLong();
		limitTotal = in.readInt();
		limitRest = in.readInt();
		totalUserCount = in.readInt();
		zipSize = in.readLong();
		cost = in.readString();
		
		// Each later block is read only when the tag number is high enough, so an older stream
		// stops early and the remaining fields keep their defaults. Worked: "v7" gives 7, so
		// costForAction, the event dates, intro, cookieCost, grade and heartCnt are read, while
		// adCnt, iconUrl and the three sizes are skipped.
		if (version != null) {
			socialPoint = in.readInt();
			newFlag = (in.readInt() == 1);
			
			// substring(1) drops the leading "v", so "v10" parses to 10.
			if (Integer.valueOf(version.substring(1)) >= 2) {
				costForAction = in.readInt();
			}
			if (Integer.valueOf(version.substring(1)) >= 3) {
				eventBeginDate = in.readLong();
				eventEndDate = in.readLong();
			}
			if (Integer.valueOf(version.substring(1)) >= 4) {
				intro = (in.readInt() == 1);
			}
			if (Integer.valueOf(version.substring(1)) >= 5) {
				cookieCost = in.readInt();
			}
			if (Integer.valueOf(version.substring(1)) >= 6) {
				grade = in.readString();
			}
			if (Integer.valueOf(version.substring(1)) >= 7) {
				heartCnt = in.readInt();
			}
			if (Integer.valueOf(version.substring(1)) >= 8) {
				adCnt = in.readInt();
			}
			if (Integer.valueOf(version.substring(1)) >= 9) {
				iconUrl = in.readString();
			}
			if (Integer.valueOf(version.substring(1)) >= 10) {
				infoSize = in.readLong();
				scenarioSize = in.readLong();
				iconSize = in.readLong();
			}
		}
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The write order must match readFromParcel exactly. To add a field, append it at the end,
		// raise this tag and add a matching version check there. Subclass fields are written
		// directly after these.
		out.writeString("v10");	//!< Parcel 형식 버전
		out.writeString(zipUrl);
		out.writeString(infoUrl);
		out.writeString(scenarioUrl);
		out.writeInt(hot ? 1 : 0);
		out.writeInt(paid ? 1 : 0);
		out.writeInt(limit ? 1 : 0);
		out.writeLong(limitBeginDate);
		out.writeLong(limitEndDate);
		out.writeInt(limitTotal);
		out.writeInt(limitRest);
		out.writeInt(totalUserCount);
		out.writeLong(zipSize);
		out.writeString(cost);
		
		out.writeInt(socialPoint);
		out.writeInt(newFlag ? 1 : 0);
		out.writeInt(costForAction);
		out.writeLong(eventBeginDate);
		out.writeLong(eventEndDate);
		out.writeInt(intro ? 1 : 0);
		out.writeInt(cookieCost);
		out.writeString(grade);
		out.writeInt(heartCnt);
		out.writeInt(adCnt);
		out.writeString(iconUrl);
		out.writeLong(infoSize);
		out.writeLong(scenarioSize);
		out.writeLong(iconSize);
	}

	/**
	 * Keys are the prefix plus a fixed name, so several objects can share one Bundle under
	 * different prefixes. The names must stay identical to those in saveInstanceState. Missing
	 * keys give the Bundle defaults: null, 0 or false.
	 */
	public void restoreInstanceState(Bundle in, String prefix) {
		objId = in.getString(prefix + "objId");
		zipUrl = in.getString(prefix + "zip");
		infoUrl = in.getString(prefix + "info");
		scenarioUrl = in.getString(prefix + "scenario");
		iconUrl = in.getString(prefix + "icon");
		zipSize = in.getLong(prefix + "zipSize");
		infoSize = in.getLong(prefix + "infoSize");
		scenarioSize = in.getLong(prefix + "scenarioSize");
		iconSize = in.getLong(prefix + "iconSize");
		cost = in.getString(prefix + "cost");
		
		starting = in.getBoolean(prefix + "isStarting");
		special = in.getBoolean(prefix + "special");
		
		hot = in.getBoolean(prefix + "hot");
		paid = in.getBoolean(prefix + "paid");
		limit = in.getBoolean(prefix + "limit");
		socialPoint = in.getInt(prefix + "socialPoint");

		limitBeginDate = in.getLong(prefix + "limitBeginDate");
		limitEndDate = in.getLong(prefix + "limitEndDate");
		limitTotal = in.getInt(prefix + "limitTotal");
		limitRest = in.getInt(prefix + "limitRest");
		totalUserCount = in.getInt(prefix + "totalUserCount");
		newFlag = in.getBoolean(prefix + "isNew");
		costForAction = in.getInt(prefix + "costForAction");
		
		eventBeginDate = in.getLong(prefix + "eventBeginDate");
		eventEndDate = in.getLong(prefix + "eventEndDate");
		linkUrl = in.getString(prefix + "linkUrl");
		intro = in.getBoolean(prefix + "isIntro");
		cookieCost = in.getInt(prefix + "cookieCost");
		grade = in.getString(prefix + "grade");
		heartCnt = in.getInt(prefix + "heartCnt");
		adCnt = in.getInt(prefix + "adCnt");
	}
	public void saveInstanceState(Bundle out, String prefix) {
		out.putString(prefix + "objId", objId);
		out.putString(prefix + "zip", zipUrl);
		out.putString(prefix + "info", infoUrl);
		out.putString(prefix + "scenario", scenarioUrl);
		out.putString(prefix + "icon", iconUrl);
		out.putLong(prefix + "zipSize", zipSize);
		out.putLong(prefix + "infoSize", infoSize);
		out.putLong(prefix + "scenarioSize", scenarioSize);
		out.putLong(prefix + "iconSize", iconSize);
		out.putString(prefix + "cost", cost);
		
		out.putBoolean(prefix + "isStarting", starting);
		out.putBoolean(prefix + "special", special);
		
		out.putBoolean(prefix + "hot", hot);
		out.putBoolean(prefix + "paid", paid);
		out.putBoolean(prefix + "limit", limit);
		out.putInt(prefix + "socialPoint", socialPoint);
		out.putLong(prefix + "limitBeginDate", limitBeginDate);
		out.putLong(prefix + "limitEndDate", limitEndDate);
		out.putInt(prefix + "limitTotal", limitTotal);
		out.putInt(prefix + "limitRest", limitRest);
		out.putInt(prefix + "totalUserCount", totalUserCount);
		out.putBoolean(prefix + "isNew", newFlag);
		out.putInt(prefix + "costForAction", costForAction);
		
		out.putLong(prefix + "eventBeginDate", eventBeginDate);
		out.putLong(prefix + "eventEndDate", eventEndDate);
		out.putString(prefix + "linkUrl", linkUrl);
		out.putBoolean(prefix + "isIntro", intro);
		out.putInt(prefix + "cookieCost", cookieCost);
		out.putString(prefix + "grade", grade);
		out.putInt(prefix + "heartCnt", heartCnt);
		out.putInt(prefix + "adCnt", adCnt);
	}

	/**
	 * 획득한 Pet 정보로 sales 정보 갱신 
	 */
	public void updateSaleInfo(JSONObject pet) {
		hot = "Y".equals(JsonUtil.getJsonString(pet, "hot"));
		paid = "Y".equals(JsonUtil.getJsonString(pet, "paid"));
		limit = "Y".equals(JsonUtil.getJsonString(pet, "limit"));
		socialPoint = JsonUtil.getJsonInt(pet, "socialPoint", 0);
		// Multiplying by 1000 turns seconds into the milliseconds that isInSale compares with,
		// e.g. 90 becomes 90000. A missing value stays 0, which keeps the always-in-sale case.
		limitBeginDate = JsonUtil.getJsonLong(pet, "limitBeginDate", 0) * 1000L;	// 초단위로 들어온다
		limitEndDate = JsonUtil.getJsonLong(pet, "limitEndDate", 0) * 1000L;	// 초단위로 들어온다
		limitTotal = JsonUtil.getJsonInt(pet, "limitTotal", 0);
		limitRest = JsonUtil.getJsonInt(pet, "limitRest", 0);
		totalUserCount = JsonUtil.getJsonInt(pet, "total", 0);
		cost =  JsonUtil.getJsonString(pet, "cost");
		newFlag = "Y".equals(JsonUtil.getJsonString(pet, "new"));
		// costForAction comes from the "cookie" key and is separate from cookieCost below.
		costForAction = JsonUtil.getJsonInt(pet, "cookie", 0);
		eventBeginDate = JsonUtil.getJsonLong(pet, "eventBeginDate", 0) * 1000L;
		eventEndDate = JsonUtil.getJsonLong(pet, "eventEndDate", 0) * 1000L;
		special = "Y".equals(JsonUtil.getJsonString(pet, "special"));
		linkUrl = JsonUtil.getJsonString(pet, "linkUrl");
		cookieCost = JsonUtil.getJsonInt(pet, "cookieCost", 0);
		heartCnt = JsonUtil.getJsonInt(pet, "heartCnt", 0);
	}
	/**
	 * 획득한 Pet 정보로 sales 정보 갱신
	 */
	public void updateSaleInfo(RawDataBase src) {
		// Copies the same sale, event and link fields that the JSON overload sets. URLs, sizes,
		// intro, grade and adCnt keep this object's own values.
		hot = src.hot;
		paid = src.paid;
		limit = src.limit;
		socialPoint = src.socialPoint;
		limitBeginDate = src.limitBeginDate;
		limitEndDate = src.limitEndDate;
		limitTotal = src.limitTotal;
		limitRest = src.limitRest;
		totalUserCount = src.totalUserCount;
		cost = src.cost;
		newFlag = src.newFlag;
		costForAction = src.costForAction;
		eventBeginDate = src.eventBeginDate;
		eventEndDate = src.eventEndDate;
		special = src.special;
		linkUrl = src.linkUrl;
		cookieCost = src.cookieCost;
		heartCnt = src.heartCnt;
	}

	/**
	 * Maps a resource type to its size, with Media standing for the zip archive and any other type
	 * giving 0. Keep this in step with getZipResUrl, which returns null for the same fallback.
	 */
	public long getZipResTypeSize(RawDataCache.ResourceType resType) {
		switch (resType) {
		case Info:
			return getInfoSize();
		case Media:
			return getZipSize();
		case Icon:
			return getIconSize();
		case Scenario:
			return getScenarioSize();
		default:
			return 0;
		}
	}
	public String getZipResUrl(RawDataCache.ResourceType resType) {
		switch (resType) {
		case Info:
			return getInfoUrl();
		case Media:
			return getZipUrl();
		case Icon:
			return getIconUrl();
		case Scenario:
			return getScenarioUrl();
		default:
			return null;
		}
	}
	/**
	 * Hashes by objId alone, so entries with the same id share a hash whatever their sale data,
	 * and a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return (objId == null ? 0 : objId.hashCode());
	}
}
