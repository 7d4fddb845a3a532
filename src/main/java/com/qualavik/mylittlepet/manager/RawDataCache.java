/*
 * Keeps one shared, in-memory copy of server-supplied game configuration. This covers pet and item
 * catalogs, heart tables and rewards, themes, packages, missions and cookie offers, plus many
 * slash-delimited ad and chance settings. The state is persisted as a Bundle in a file under the
 * app's files directory. A full refresh enters through updateRawData, which parses JSON in
 * parseRawData, writes the file and reloads pet names; the sale, item-sale and mission updates
 * patch fewer fields and then save. At startup init reads the file through restoreInstanceState,
 * which must read exactly the keys that saveInstanceState writes, and both load paths end by
 * deriving chance durations and dates in parseChanceTimes.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.CookieInfo;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.PackageItemInfo;
import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.ItemCategory;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

import app.command.EventDispatcher;
import util.FileUtils;
import util.JsonUtil;
import util.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance comes from getInstance; its fields are filled either from server JSON by
 * parseRawData or from the saved Bundle by restoreInstanceState, and the getters below only read
 * them.
 */
public class RawDataCache {
	/**
	 * Comes from the JSON dataVersion key, which updateRawData overwrites with its version
	 * argument; it is reset to 0 when a restore fails.
	 */
	int dataVersion;
	RawDataPet[] pets;
	/**
	 * Seconds stored as int, taken from updateDate in updateSaleInfo or from the current time
	 * divided by 1000 when that is absent or 0.
	 */
	int rawDataPetsDate;
	RawDataItem[] items;
	int rawDataItemsDate;
	HeartTable[] hearts;
	HeartReward[] heartRewards;
	ThemeData[] themes;
	/**
	 * Milliseconds: the third slash token of packages.period multiplied by 1000, so "a/b/3600"
	 * gives 3600000.
	 */
	long packagePeriod;
	PackageItemInfo[] packages;
	MissionData[] missions;
	/**
	 * While this is 0 or less, every parseRawData call replaces missions from the full data; once
	 * updateMissionData stores a positive value, only a strictly newer road version replaces them.
	 */
	int roadVersion;
	/**
	 * Comma-separated list that getFreeOfferWalls splits; it is replaced on every updateSaleInfo
	 * call.
	 */
	String ads;
	/**
	 * Slash-delimited; parseChanceTimes reads token 0 as an on flag, token 2 as a duration in
	 * seconds and tokens 5 and 6 as start and end in seconds.
	 */
	String pcInfo;
	long petChanceDuration;
	long petChanceStartDate;
	long petChanceEndDate;
	/**
	 * Same layout as pcInfo, with token 1 also read as an interval in seconds.
	 */
	String ccInfo;
	long cookieChanceDuration;
	long cookieChanceInterval;
	long cookieChanceStartDate;
	long cookieChanceEndDate;
	String c2Info;
	String pc2Info;
	String petCafeAdView;
	String petCafeAdSeq;
	String petCafeType;
	String petCafeAllowCnt;
	/**
	 * Slash-delimited: a first token of "N" disables video ads, token 3 is the cool-down in
	 * seconds and token 4 is the reward cookie count.
	 */
	String videoAdView;
	String mainVideoAdView;
	String videoAds;
	int videoPerDay;
	String gameAd;
	String petSequence;
	boolean applyCOPPA;
	boolean spinVideoAdView;
    boolean adsView;
    /**
     * Starts as an empty array so that lookups and saving work before any sale update has supplied
     * cookies.
     */
    CookieInfo[] cookies = new CookieInfo[0];

    /**
     * These defaults match the fallbacks parseRawData uses when the JSON lacks the keys;
     * cookieForSpin stays 0 until data is parsed or restored.
     */
    long heartReqInterval = 5000;
	float heartRewardRate = 2.0f;
	int cookieForSpin;
	
	/**
	 * Chooses which of the four URLs of a pet or item record getResourceUrl returns.
	 */
	public static enum ResourceType {
		Info, Scenario, Media, Icon
	};
	
    static RawDataCache instance;
    /**
     * Creates the instance lazily on first call and returns the same object afterwards.
     */
    public static RawDataCache getInstance() {
        if(instance == null) instance = new RawDataCache();
        return instance;
    }
    
    String getRawDataFile(Context ctx) {
        return ctx.getFilesDir() + "/raw.dat";
    }
    
    /**
     * Durations are reset first but start and end dates are not, so data with fewer than seven
     * tokens keeps the dates from earlier data. Example: pcInfo "1/0/30/0/0/100/200" gives a
     * duration of 30000 and dates of 100000 and 200000. A first token other than "1" leaves the
     * duration at 0.
     */
    void parseChanceTimes() {
    	petChanceDuration = 0;
        if(pcInfo != null) {
            String[] tokens = pcInfo.split("\\/");
            if( "1".equals(tokens[0])) {
                petChanceDuration = Integer.valueOf(tokens[2])*1000L;
                if( tokens.length > 6) {
            		petChanceStartDate = Long.valueOf(tokens[5])*1000L;
            		petChanceEndDate = Long.valueOf(tokens[6])*1000L;
                }
            }
        }

        // Both cookie values are cleared in one chained assignment so that a missing or disabled
        // ccInfo leaves no stale interval.
        cookieChanceDuration = cookieChanceInterval = 0;
        if(ccInfo != null) {
            String[] tokens = ccInfo.split("\\/");
            if( "1".equals(tokens[0])) {
                // For ccInfo "1/60/10", the interval becomes 60000 and the duration 10000.
                cookieChanceInterval = Integer.valueOf(tokens[1])*1000L;
                cookieChanceDuration = Integer.valueOf(tokens[2])*1000L;
                if( tokens.length > 6) {
                	cookieChanceStartDate = Long.valueOf(tokens[5])*1000L;
                	cookieChanceEndDate = Long.valueOf(tokens[6])*1000L;
                }
            }
        }
    }

    /**
     * Returns true when the setting is null or empty, or when its first slash token is anything
     * other than "N"; "N/5" gives false.
     */
    public boolean canMainVideoAd() {
    	if( StringHelper.isEmpty(mainVideoAdView)) return true;
    	return "N".equals( mainVideoAdView.split("/")[0] ) == false;
    }
    
    /**
     * Reads a per-slot flag. With "Y/N/Y", index 0 gives true, index 1 gives false and index 5
     * gives true because it is past the end. A negative index throws inside the try and also falls
     * through to true.
     */
    public boolean canPetCafeAd(int adIndex) {
    	if( StringHelper.isEmpty(petCafeAdView)) return true;
    	String[] tokens = petCafeAdView.split("/");
    	if( adIndex >= tokens.length) return true;
        try {
        	return "Y".equals( tokens[adIndex] );
        }
        catch(Throwable ex) {
        }
    	return true;
    }
    
    /**
     * Same rule as canMainVideoAd, applied to the general video setting.
     */
    public boolean canVideoAd() {
    	if( StringHelper.isEmpty(videoAdView)) return true;
    	return "N".equals( videoAdView.split("/")[0] ) == false;
    }
    
    /**
     * A missing dataVersion key throws JSONException before any field changes; an exception thrown
     * later leaves the fields already assigned in place. The other arrays keep their previous
     * contents when their key is absent.
     */
    void parseRawData(JSONObject jsonData) throws JSONException {
		dataVersion = jsonData.getInt("dataVersion");
		heartReqInterval = JsonUtil.getJsonLong( jsonData, "heartReqInterval", 5000);
		heartRewardRate = JsonUtil.getJsonFloat( jsonData, "heartRewardRate", 2.0f);
		cookieForSpin = JsonUtil.getJsonInt( jsonData, "cookieForSpin", 20);
		
		JSONArray jsonArray = JsonUtil.getJsonArray( jsonData, "pets");
		// sale info is carried over from the previous data, so the new array is assigned after the loop
		RawDataPet[] newPets = new RawDataPet[ jsonArray.length() ];
		for(int i=0;i<newPets.length; i++) {
			newPets[i] = new RawDataPet( JsonUtil.getJsonObject(jsonArray, i) );
			// The lookup searches the pets field, which still holds the old array at this point,
			// so a pet id not present in the old data starts with only its JSON values.
			RawDataPet origPet = findPetData( newPets[i].getObjId() );
			if( origPet != null ) {
				newPets[i].updateSaleInfo(origPet);
			}
		}
		pets = newPets;

		jsonArray = JsonUtil.getJsonArray( jsonData, "items");
		// Items follow the same carry-over pattern as pets, but the previous array is kept when
		// the JSON has no items key.
		if( jsonArray != null ) {
			RawDataItem[] newItems = new RawDataItem[ jsonArray.length() ];
			for(int i=0;i<newItems.length; i++) {
				newItems[i] = new RawDataItem( JsonUtil.getJsonObject(jsonArray, i) );
				RawDataItem origItem = findItemData( newItems[i].getObjId() );
				if( origItem != null ) {
					newItems[i].updateSaleInfo(origItem);
				}
			}
			items = newItems;
		}

		jsonArray = JsonUtil.getJsonArray( jsonData, "heartRewards");
		if( jsonArray != null ) {
			heartRewards = new HeartReward[jsonArray.length()];
			for( int i=0; i<heartRewards.length; i++) {
				heartRewards[i] = new HeartReward( JsonUtil.getJsonObject(jsonArray, i ) );
			}
		}

		jsonArray = JsonUtil.getJsonArray( jsonData, "hearts");
		if( jsonArray != null ) {
			hearts = new HeartTable[jsonArray.length()];
			for( int i=0; i<hearts.length; i++) {
				hearts[i] = new HeartTable( JsonUtil.getJsonObject(jsonArray, i ));
			}
		}


		// The period and item list are read only when a packages object is present; the period is
		// left unchanged when it is empty or has fewer than three tokens.
		JSONObject jsonObject = JsonUtil.getJsonObject( jsonData, "packages");
		if( jsonObject != null ) {
			String period = JsonUtil.getJsonString(jsonObject, "period");
			if( !StringHelper.isEmpty(period)) {
				String[] tokens = period.split("/"); 
				if( tokens.length > 2 ) {
					packagePeriod = Long.valueOf(tokens[2]) * 1000L; 
				}
			}
			jsonArray = JsonUtil.getJsonArray(jsonObject, "items");
			packages = new PackageItemInfo[ jsonArray.length() ];
			for(int i=0;i<packages.length;i++) {
				// Package entries are plain strings, and each one is handed to a PackageItemInfo.
				packages[i] = new PackageItemInfo( JsonUtil.getJsonString(jsonArray, i));
			}
		}

		// The whole JSON object is passed on, so achievement data travels in the same payload.
		AchievementManager.getInstance().updateRawData(jsonData);

		jsonArray = JsonUtil.getJsonArray( jsonData, "themes");
		if( jsonArray != null ) {
			themes = new ThemeData[ jsonArray.length() ];
			for(int i=0;i<themes.length; i++) {
				themes[i] = new ThemeData( JsonUtil.getJsonObject(jsonArray, i) );
			}
		}

		// These strings must be assigned before parseChanceTimes, which derives its values only
		// from them.
		ccInfo = JsonUtil.getJsonString(jsonData, "ccInfo");
		pcInfo = JsonUtil.getJsonString(jsonData, "pcInfo");
		c2Info = JsonUtil.getJsonString(jsonData, "c2Info");
		pc2Info = JsonUtil.getJsonString(jsonData, "pc2Info");
		
		parseChanceTimes();
		
		petCafeAdView = JsonUtil.getJsonString(jsonData, "petCafeAdView");
		// The defaults "5/7" and "3" apply only when the keys are missing from the JSON.
		petCafeAdSeq = JsonUtil.getJsonString(jsonData, "petCafeAdSeq", "5/7");
		petCafeType = JsonUtil.getJsonString(jsonData, "petCafeType");
		videoAdView = JsonUtil.getJsonString(jsonData, "videoAdView");
		mainVideoAdView = JsonUtil.getJsonString(jsonData, "mainVideoAdView");
		videoAds = JsonUtil.getJsonString(jsonData, "videoAds");
		videoPerDay = JsonUtil.getJsonInt(jsonData, "videoPerDay", 10);
		gameAd = JsonUtil.getJsonString(jsonData, "gameAd");
		petCafeAllowCnt = JsonUtil.getJsonString(jsonData, "petCafeAllowCnt", "3");
		// These flags are true unless the value is exactly "N", which includes the case where the
		// key is absent.
		spinVideoAdView = !"N".equals( JsonUtil.getJsonString(jsonData, "spinVideoAdView") );
		adsView = !"N".equals( JsonUtil.getJsonString(jsonData, "adsView") );
		
		// Missions come from the full data only while no road version has been accepted.
		if( roadVersion <= 0) {
			jsonArray = JsonUtil.getJsonArray( jsonData, "missions");
			if( jsonArray != null ) {
				missions = new MissionData[ jsonArray.length() ];
				for(int i=0;i<missions.length; i++) {
					missions[i] = new MissionData( JsonUtil.getJsonObject(jsonArray, i) );
				}
			}
		}

		// Listeners are notified only after every field has been updated; the payload is null.
		EventDispatcher.getInstance().dispatchEvent(63, null);
	}

    /**
     * Resetting roadVersion to 0 lets the next parseRawData repopulate missions from the full
     * data. The empty array is saved to the file immediately, and the method returns true in every
     * case.
     */
    public boolean delteMissionData() {
    	roadVersion = 0; 
    	missions = new MissionData[]{};
    	saveToFile(AppState.getInstance().getContext());
    	return true;
    }

    /**
     * Returns false when no Bundle could be read (restoreInstanceState rejects null) or when
     * restoring throws.
     */
    boolean loadFromFile(Context ctx) {
		Bundle bundle = FileUtils.readBundleFromFile(RawDataCache.class.getClassLoader(), getRawDataFile(ctx));
		return restoreInstanceState(bundle);
    }

    /**
     * Writes the complete current state; every update method calls this after changing fields.
     */
    void saveToFile(Context ctx) {
		Bundle bundle = new Bundle();
		saveInstanceState(bundle);
		FileUtils.saveBundleToFile(bundle, getRawDataFile(ctx));
    }
    
	/**
	 * Linear scan that returns the first cookie whose item id equals the argument; each stored
	 * cookie must have a non-null item id.
	 */
	public CookieInfo findCookieInfo( String itemId ) {
		if( cookies == null ) return null;
		for( CookieInfo info : cookies ) {
			if(info.getItemId().equals(itemId)) return info;
		}
		return null;
	}
	
	/**
	 * Returns the first item with the given id, or null when there are no items or no match;
	 * parseRawData relies on it to find the previous record.
	 */
	public RawDataItem findItemData(String uid) {
		if( items == null ) return null;

		for( int i=0, n=items.length; i<n; i++ ) {
			RawDataItem item = items[i]; 
			if( item.getObjId().equals(uid)) return item;
		}
		return null;
	}

	public RawDataPet findPetData(String uid) {
		if( pets == null ) return null;
		
		for( int i=0, n=pets.length; i<n; i++ ) {
			RawDataPet pet = pets[i]; 
			if( pet.getObjId().equals(uid)) return pet;
		}
		return null;
	}
	
	/**
	 * Only the kinds "pet" and "item" are recognised; any other kind returns null.
	 */
	public ItemDataBase findRawData(String itemKind, String uid) {
		if( "pet".equals(itemKind)) return findPetData(uid);
		if( "item".equals(itemKind)) return findItemData(uid);
		return null;
	}
	
	/**
	 * Falls back to a built-in setting when the server never supplied c2Info.
	 */
	public String getC2Info() {
		return c2Info == null ? "20~69/5/300/5" : c2Info;
	}
	
	public String getCcInfo() {
		return ccInfo;
	}
	
	public long getCookieChanceDuration() {
		return cookieChanceDuration;
	}
	
	public long getCookieChanceEndDate() {
		return cookieChanceEndDate;
	}
	
	public long getCookieChanceInterval() {
		return cookieChanceInterval;
	}

	/**
	 * Picks an animation from the third slash token of the c2 setting. With the built-in default
	 * that token is 300, so anim_cookie_chance_300 is returned; an unlisted value gets the generic
	 * animation, and a non-numeric token throws NumberFormatException.
	 */
	public int getCookieChanceRewardAnimResId() {
		String[] params = getInstance().getC2Info().split("/");
		int duration = Integer.valueOf(params[2]);
		if( duration == 200 ) return R.drawable.anim_cookie_chance_200;
		if( duration == 300 ) return R.drawable.anim_cookie_chance_300;
		if( duration == 400 ) return R.drawable.anim_cookie_chance_400;
		if( duration == 500 ) return R.drawable.anim_cookie_chance_500;
		if( duration == 600 ) return R.drawable.anim_cookie_chance_600;
		if( duration == 1000 ) return R.drawable.anim_cookie_chance_1000;
		return R.drawable.anim_cookie_chance;
	}
	
	public long getCookieChanceStartDate() {
		return cookieChanceStartDate;
	}
	
	public int getCookieForSpin() {
		return cookieForSpin;
	}
	
	public CookieInfo[] getCookieInfos() {
		return cookies;
	}

	public int getDataVersion() {
		return dataVersion;
	}
	
	/**
	 * Builds one text for each offer-wall id, passing its position so the text can depend on
	 * order.
	 */
	public String[] getFreeOfferWallTexts() {
		String[] wallIds = getFreeOfferWalls();
		String[] wallTexts = new String[ wallIds.length ];
		for(int i=0; i<wallIds.length; i++) {
			wallTexts[i] = getOfferWallText(wallIds[i], i);
		}
		return wallTexts;
	}
	
	/**
	 * Null or empty gives an empty array; "a,b" gives ["a","b"].
	 */
	public String[] getFreeOfferWalls() {
		if( StringHelper.isEmpty(ads) ) return new String[0];
		return ads.split(",");
	}

	public String getGameAd() {
		return gameAd;
	}
	
	public long getHeartReqInterval() {
		return heartReqInterval;
	}

	public float getHeartRewardRate() {
		return heartRewardRate;
	}
	
	public HeartReward[] getHeartRewards() {
		return heartRewards;
	}
	
	/**
	 * heartType must be non-null because equals is called on it; the first table whose type
	 * matches is returned.
	 */
	public HeartTable getHeartTable(String heartType) {
		if( hearts == null ) return null;
		for( HeartTable hm : hearts ) {
			if(heartType.equals(hm.getHeartType())) return hm; 
		}
		return null;
	}

	/**
	 * The category is derived from each item's id through ItemInfo.CREATOR. Items in
	 * exceptThemeId's theme are skipped, and a null exceptThemeId keeps every item in the
	 * category. The items array must already be loaded.
	 */
	public RawDataItem[] getItemInfos(ItemCategory itemCat, String exceptThemeId) {
		ArrayList<RawDataItem> items = new ArrayList<RawDataItem>();
		for(RawDataItem itm : this.items ) {
			if( ItemInfo.CREATOR.getItemCategoryFromUid(itm.getObjId()) == itemCat  ) {
				if( exceptThemeId != null && exceptThemeId.equals(itm.getTheme()) ) continue;
				items.add(itm);
			}
		}
		return items.toArray(new RawDataItem[0]);
	}

	public RawDataItem[] getItemRawData() {
		return items;
	}
	
	public MissionData[] getMissions() {
		return missions;
	}
	
	public long getPackagePeriod() {
		return packagePeriod;
	}
	
	public PackageItemInfo[] getPackages() {
		return packages;
	}
	
	public String getPc2Info() {
		return pc2Info;
	}
	
	public String getPcInfo() {
		return pcInfo;
	}
	
	public String getPetCafeAdSeq() {
		return petCafeAdSeq;
	}
	
	public String getPetCafeAllowCnt() {
		return petCafeAllowCnt;
	}
	
	public String getPetCafeType() {
		return petCafeType == null ? "audience,admob" : petCafeType;
	}
	
	public long getPetChanceDuration() {
		return petChanceDuration;
	}
	
	public long getPetChanceEndDate() {
		return petChanceEndDate;
	}

	public long getPetChanceStartDate() {
		return petChanceStartDate;
	}


	/**
	 * Converts a letter grade to a zero-based index: "A" gives 0 and "C" gives 2. A missing pet or
	 * an empty grade also gives 0.
	 */
	public int getPetGradeIndex( String petType ) {
		ItemDataBase raw = findPetData(petType);
		if( raw == null ) return 0;
		String grade = raw.getGrade();
		if( StringHelper.isEmpty(grade) ) return 0;
		return (grade.charAt(0) - 'A');
	}
	
	public RawDataPet[] getPetRawData() {
		return pets;
	}

	public String getPetSequence() {
		return petSequence;
	}

	public long getRawDataItemsDate() {
		return rawDataItemsDate;
	}
	
	public long getRawDataPetsDate() {
		return rawDataPetsDate;
	}
	
	/**
	 * Returns null when the kind is not recognised, when no record matches, or when the record's
	 * URL for that type is null.
	 */
	public String getResourceUrl(String itemKind, String uid, ResourceType type) {
		ItemDataBase data = null;
		if( "pet".equals(itemKind)) {
			data = findPetData(uid);
		}
		else
		if( "item".equals(itemKind)) {
			data = findItemData(uid);
		}
		if( data == null ) return null;
		
		switch( type ) {
		case Media:
			return data.getZip();
		case Info:
			return data.getInfo();
		case Scenario:
			return data.getScenario();
		case Icon:
			return data.getIcon();
		}
		return null;
	}
	
	public int getRoadVersion() {
		return roadVersion;
	}
	
	/**
	 * Keeps only the pets flagged as starting, in catalog order; the pet data must already be
	 * loaded.
	 */
	public RawDataPet[] getStartingPets() {
		ObjResourceManager objRes = ObjResourceManager.getInstance();
        Context ctx = AppState.getInstance().getContext();
        ArrayList<RawDataPet> pets = new ArrayList<RawDataPet>();
		for(RawDataPet data : getPetRawData()) {
			if( data.isStarting() == false ) continue;
			pets.add(data);
		}
		return pets.toArray(new RawDataPet[0]);
	}
	
	public ThemeData[] getThemes() {
		// Never returns null, so callers can iterate without a check.
		return themes == null ? new ThemeData[0]: themes;
	}
	
	/**
	 * Token 3 of videoAdView, or 45 when the setting is empty or shorter; for "Y/0/0/30" the
	 * result is 30.
	 */
	public int getVideoAdCoolSeconds() {
		if( StringHelper.isEmpty(videoAdView)) return 45;
		String[] tokens = videoAdView.split("/");
		if( tokens.length < 4) return 45;
		return Integer.valueOf(tokens[3]);
	}
	
	/**
	 * Token 4 of videoAdView, or 5 when the setting is empty or shorter.
	 */
	public int getVideoAdRewardCookie() {
		if( StringHelper.isEmpty(videoAdView)) return 5;
		String[] tokens = videoAdView.split("/");
		if( tokens.length < 5) return 5;
		return Integer.valueOf(tokens[4]);
	}
	
	public String getVideoAdView() {
		return videoAdView;
	}

	public String getVideoAds() {
		return videoAds;
	}
	
	public int getVideoPerDay() {
		return videoPerDay;
	}
	
	/**
	 * The load result is ignored, so after a failed load the defaults or last values remain and
	 * pets is null.
	 */
	public void init(Context ctx) {
        loadFromFile(ctx);
	}
	
	public boolean isAdsView() {
		return adsView;
	}
	
	public boolean isCOPPAApplied() {
		return applyCOPPA;
	}
	
	public boolean isSpinVideoAdView() {
		return spinVideoAdView;
	}
	
	/**
	 * Each array element is restored from keys prefixed with a tag and its index, such as
	 * "RDP_0_", and the counts must match what saveInstanceState wrote. Any exception sets
	 * dataVersion to 0 and pets to null and returns false; other fields keep whatever was assigned
	 * before the failure.
	 */
	public boolean restoreInstanceState(Bundle savedInstanceState) {
		if( savedInstanceState == null ) return false;
		try {
			dataVersion = savedInstanceState.getInt("DV");
			int count = savedInstanceState.getInt("RDP_Count");
			pets = new RawDataPet[count];
			for(int j=0; j<count; j++ ) {
				String key = "RDP_" + j + "_";
				pets[j] = new RawDataPet(savedInstanceState, key);
			}
			rawDataPetsDate = savedInstanceState.getInt("rawDataPetsDate");
			ads = savedInstanceState.getString("ads");
			
			// A separate try keeps a bad cookie array from aborting the whole restore; a failed
			// cast leaves an empty array, while a missing key keeps the current cookies.
			try {
				Parcelable[] pars = savedInstanceState.getParcelableArray("cookies");
				if(pars != null) {
					cookies = new CookieInfo[pars.length];
					for(int i=0; i<pars.length; i++) {
						cookies[i] = (CookieInfo)pars[i];
					}
				}
			}
			catch(Throwable ex) {
				cookies = new CookieInfo[0];
			}

			count = savedInstanceState.getInt("RDI_Count");
			items = new RawDataItem[count];
			for(int j=0; j<count; j++ ) {
				String key = "RDI_" + j + "_";
				items[j] = new RawDataItem(savedInstanceState, key);
			}
			rawDataItemsDate = savedInstanceState.getInt("rawDataItemsDate");
			
			count = savedInstanceState.getInt("RDH_Count");
			heartRewards = new HeartReward[count];
			for(int j=0;j<count;j++) {
				String key = "RDH_" + j + "_";
				heartRewards[j] = new HeartReward(savedInstanceState, key);
			}
			
			count = savedInstanceState.getInt("RHM_Count");
			hearts = new HeartTable[count];
			for(int j=0;j<count;j++) {
				String key = "RHM_" + j + "_";
				hearts[j] = new HeartTable(savedInstanceState, key);
			}

			packagePeriod = savedInstanceState.getLong("packagePeriod");
			count = savedInstanceState.getInt("RPI_Count");
			packages = new PackageItemInfo[count];
			for(int j=0;j<count;j++) {
				String key = "RPI_" + j + "_";
				packages[j] = new PackageItemInfo(savedInstanceState, key);
			}

			// A missing heartReqInterval key restores 0, whereas the rate and spin cost fall back
			// to 2.0 and 20.
			heartReqInterval = savedInstanceState.getLong("heartReqInterval");
			heartRewardRate = savedInstanceState.getFloat("heartRewardRate", 2.0f);
			cookieForSpin = savedInstanceState.getInt("cookieForSpin", 20);
			
			count = savedInstanceState.getInt("THM_Count");
			themes = new ThemeData[count];
			for(int j=0;j<count;j++) {
				String key = "THM_" + j + "_";
				themes[j] = new ThemeData(savedInstanceState, key);
			}

			ccInfo = savedInstanceState.getString("ccInfo");
			pcInfo = savedInstanceState.getString("pcInfo");
			c2Info = savedInstanceState.getString("c2Info");
			pc2Info = savedInstanceState.getString("pc2Info");

			// Chance durations and dates are not written to the Bundle, so they are recomputed
			// here from the restored strings.
			parseChanceTimes();

			petCafeAdView = savedInstanceState.getString("petCafeAdView");
			petCafeAdSeq = savedInstanceState.getString("petCafeAdSeq");
			petCafeType = savedInstanceState.getString("petCafeType");
			videoAdView = savedInstanceState.getString("videoAdView");
			mainVideoAdView = savedInstanceState.getString("mainVideoAdView");
			videoAds = savedInstanceState.getString("videoAds");
			videoPerDay = savedInstanceState.getInt("videoPerDay", 10);
			gameAd = savedInstanceState.getString("gameAd");
			petSequence = savedInstanceState.getString("petSequence");
			applyCOPPA = savedInstanceState.getBoolean("applyCOPPA", false);
			petCafeAllowCnt = savedInstanceState.getString("petCafeAllowCnt", "3");
			spinVideoAdView = savedInstanceState.getBoolean("spinVideoAdView");
			adsView = savedInstanceState.getBoolean("adsView");
			// Defaults to 0 so that older saved files allow missions to be reloaded from full
			// data.
			roadVersion = savedInstanceState.getInt("roadVersion", 0);
			
			count = savedInstanceState.getInt("MIS_Count");
			missions = new MissionData[count];
			for(int j=0;j<count;j++) {
				String key = "MIS_" + j + "_";
				missions[j] = new MissionData(savedInstanceState, key);
			}
			return true;
		}
		catch(Throwable ex) {
			dataVersion = 0;
			pets = null;
			return false;
		}
	}

	/**
	 * A null array is saved as a count of 0, so a later restore produces an empty array rather
	 * than null.
	 */
	public void saveInstanceState(Bundle outState) {
		outState.putInt("DV", dataVersion);
		
		int count = pets == null ? 0 : pets.length;
		outState.putInt("RDP_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "RDP_" + j + "_";
			pets[j].saveInstanceState(outState, key);
		}
		
		outState.putString("ads", ads);
		// Cookies are stored as a Parcelable array, which restoreInstanceState casts back element
		// by element.
		outState.putParcelableArray("cookies", cookies);
		outState.putInt("rawDataPetsDate", rawDataPetsDate);
		outState.putInt("rawDataItemsDate", rawDataItemsDate);
		
		count = items == null ? 0 : items.length;
		outState.putInt("RDI_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "RDI_" + j + "_";
			items[j].saveInstanceState(outState, key);
		}
		
		count = heartRewards == null ? 0 : heartRewards.length;
		outState.putInt("RDH_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "RDH_" + j + "_";
			heartRewards[j].saveInstanceState(outState, key);
		}

		count = hearts == null ? 0 : hearts.length;
		outState.putInt("RHM_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "RHM_" + j + "_";
			hearts[j].saveInstanceState(outState, key);
		}
		
		outState.putLong("packagePeriod", packagePeriod);
		count = packages == null ? 0 : packages.length;
		outState.putInt("RPI_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "RPI_" + j + "_";
			packages[j].saveInstanceState(outState, key);
		}
		
		outState.putLong("heartReqInterval", heartReqInterval);
		outState.putFloat("heartRewardRate", heartRewardRate);
		outState.putInt("cookieForSpin", cookieForSpin);

		count = themes == null ? 0 : themes.length;
		outState.putInt("THM_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "THM_" + j + "_";
			themes[j].saveInstanceState(outState, key);
		}
		
		outState.putString("ccInfo", ccInfo);
		outState.putString("pcInfo", pcInfo);
		outState.putString("c2Info", c2Info);
		outState.putString("pc2Info", pc2Info);
		outState.putString("petCafeAdView", petCafeAdView);
		outState.putString("petCafeAdSeq", petCafeAdSeq);
		outState.putString("petCafeType", petCafeType);
		outState.putString("videoAdView", videoAdView);
		outState.putString("mainVideoAdView", mainVideoAdView);
		outState.putString("videoAds", videoAds);
		outState.putInt("videoPerDay", videoPerDay);
		outState.putString("gameAd", gameAd);
		outState.putString("petSequence", petSequence);
		outState.putBoolean("applyCOPPA", applyCOPPA);
		outState.putString("petCafeAllowCnt", petCafeAllowCnt);
		outState.putBoolean("spinVideoAdView", spinVideoAdView);
		outState.putBoolean("adsView", adsView);
		outState.putInt("roadVersion", roadVersion);
		
		count = missions == null ? 0 : missions.length;
		outState.putInt("MIS_Count", count);
		for( int j=0; j<count; j++ ) {
			String key = "MIS_" + j + "_";
			missions[j].saveInstanceState(outState, key);
		}
	}
	
	
	/**
	 * Only items already in the catalog are updated, and unknown ids are ignored. The date falls
	 * back to the current time in seconds when updateDate is missing or 0, and the result is saved
	 * at once.
	 */
	public void updateItemSaleInfo(JSONObject jsonData) {
		JSONArray jsonItems = JsonUtil.getJsonArray(jsonData, "items");
		if( jsonItems == null ) return;

		rawDataItemsDate = JsonUtil.getJsonInt(jsonData, "updateDate", 0 );
        if( rawDataItemsDate == 0 ) rawDataItemsDate = (int)(System.currentTimeMillis() / 1000L);
        
		for( int i=0, n=jsonItems.length(); i<n; i++ ) {
			JSONObject jsonItem = JsonUtil.getJsonObject(jsonItems, i );
			String uid = JsonUtil.getJsonString(jsonItem, "id");
			RawDataItem item = findItemData(uid);
			if( item != null ) item.updateSaleInfo(jsonItem);
		}
		
		Context ct = AppState.getInstance().getContext();
		saveToFile(ct);
	}

	/**
	 * Accepts only a positive road version that is strictly greater than the current one: with a
	 * current version of 3, an incoming 3 returns false and an incoming 4 replaces the missions
	 * and saves.
	 */
	public boolean updateMissionData(JSONObject jsonData) {
		JSONArray jsonArray = JsonUtil.getJsonArray( jsonData, "missions");
		if( jsonArray == null ) return false;
		
		int version = JsonUtil.getJsonInt(jsonData, "roadVersion", 0);
		if( version <= 0 ) return false;
		if( roadVersion >= version ) return false;
		
		roadVersion = version;
		
		JSONArray jsonMissions = JsonUtil.getJsonArray(jsonData, "missions" );
		if( jsonMissions != null ) {
			missions = new MissionData[ jsonMissions.length() ];
			for( int i=0;i<missions.length; i++ ) {
				missions[i] = new MissionData( JsonUtil.getJsonObject(jsonMissions, i) );
			}
		}
		
		Context ct = AppState.getInstance().getContext();
		saveToFile(ct);
		return true;
	}
	
    /**
     * The version argument is written into the JSON so that parseRawData reads it as dataVersion.
     * On a JSONException the file is not written and pet names are not reloaded, but fields parsed
     * before the failure remain in memory.
     */
    public void updateRawData( Context ctx, JSONObject jsonData, int version ) {
    	try {
			jsonData.put("dataVersion", version);
			parseRawData(jsonData);
	        saveToFile(ctx);
	        // 업데이트된 rawData를 ObjResourceMgr에 반영시킴
	        ObjResourceManager.getInstance().reloadPetNames();
    	}
    	catch(JSONException ex) {
    		ex.printStackTrace();
    	}
    }

	/**
	 * petSequence lists the matched pet ids in JSON order, so JSON pets p1, pX and p2 with pX
	 * unknown give "p1,p2". COPPA is applied only for exactly "Y", ads is replaced on every call,
	 * and cookies are replaced only when the key is present. The state is saved at the end.
	 */
	public void updateSaleInfo(JSONObject jsonData) {
		JSONArray jsonPets = JsonUtil.getJsonArray(jsonData, "pets");
		if( jsonPets == null ) return;
		
		rawDataPetsDate = JsonUtil.getJsonInt(jsonData, "updateDate", 0 );
        if( rawDataPetsDate == 0 ) rawDataPetsDate = (int)(System.currentTimeMillis() / 1000L);
        
        StringBuffer buf = new StringBuffer();
		for( int i=0, n=jsonPets.length(); i<n; i++ ) {
			JSONObject jsonPet = JsonUtil.getJsonObject(jsonPets, i );
			String petType = JsonUtil.getJsonString(jsonPet, "id");
			ItemDataBase raw = findPetData(petType);
			if( raw != null ) {
				raw.updateSaleInfo(jsonPet);
				if( buf.length() > 0 ) buf.append(',');
				buf.append(petType);
			}
		}

		petSequence = buf.toString();
		applyCOPPA = "Y".equals(JsonUtil.getJsonString(jsonData, "COPPA"));
		
        ads = JsonUtil.getJsonString(jsonData, "ads");
		
		JSONArray jsonCookies = JsonUtil.getJsonArray(jsonData, "cookies");
		if( jsonCookies != null ) {
			cookies = new CookieInfo[ jsonCookies.length() ];
			for( int i=0;i<cookies.length;i++ ) {
				cookies[i] = new CookieInfo( JsonUtil.getJsonObject(jsonCookies, i) );
			}
		}
		
		Context ct = AppState.getInstance().getContext();
		saveToFile(ct);
	}

	String getOfferWallText( String providerId, int index ) {
		return null;
	}
}
