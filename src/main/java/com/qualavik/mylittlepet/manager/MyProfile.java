/*
 * Holds the signed-in user's cached data (profile, pets, actions, rooms, items, toys, blocked
 * users and action data) on one shared instance, exposed through static getters. init must run
 * first: it builds each cache from legacy bundle files, and when such a file exists it re-saves
 * the data through the caches and deletes the file. setLoginData spreads a server JSON response
 * over the caches and several other managers. addUserDataSerial sends each cache's serial with a
 * request. logout wipes preferences and caches, rebuilds the instance and resets the other
 * managers.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;

import app.command.ApiRequest;
import app.command.EventDispatcher;
import com.qualavik.mylittlepet.data.cache.BlockedUserCache;
import com.qualavik.mylittlepet.data.cache.MyItemCache;
import com.qualavik.mylittlepet.data.cache.PetActionCache;
import com.qualavik.mylittlepet.data.cache.UserActionData;
import com.qualavik.mylittlepet.data.cache.UserPetList;
import com.qualavik.mylittlepet.data.cache.UserProfile;
import com.qualavik.mylittlepet.data.cache.UserRoomList;
import com.qualavik.mylittlepet.data.cache.UserToyList;
import util.FileUtils;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfile {
	
    public static final int FLAG_USER_DATA_PETS = 1;
    public static final int FLAG_USER_DATA_ACTIONS = 2;
    public static final int FLAG_USER_DATA_ACHIEVEMENTS = 4;    
    public static final int FLAG_USER_DATA_ITEMS = 8;   
	public static final int FLAG_USER_DATA_TOYS = 0x10;	
	public static final int FLAG_USER_DATA_ROOMS = 0x20;
	public static final int FLAG_USER_DATA_NOTICE_LIST = 0x40;
	public static final int FLAG_USER_DATA_BLOCK_USER = 0x80;
    /**
     * -1 sets every bit, so all eight types are requested. FLAG_USER_EXCEPT_NOTICE_LIST has every
     * defined bit except 0x40, which is 0xBF.
     */
    public static final int FLAG_USER_DATA_ALL = -1;
    public static final  int FLAG_USER_EXCEPT_NOTICE_LIST	= FLAG_USER_DATA_PETS | FLAG_USER_DATA_ACTIONS | FLAG_USER_DATA_ACHIEVEMENTS | FLAG_USER_DATA_ITEMS | FLAG_USER_DATA_TOYS | FLAG_USER_DATA_ROOMS | FLAG_USER_DATA_BLOCK_USER;


    /**
     * logout replaces this instance, so fetch caches through the static getters instead of keeping
     * old references.
     */
    static MyProfile instance;	
	UserProfile profile;
	UserPetList pets;	
	PetActionCache actions;	
	UserRoomList rooms;
	MyItemCache items;
	UserToyList toys;
	BlockedUserCache blockUser;
	UserActionData userActionData;

	public static PetActionCache getActions() {
		return getInstance().actions;
	}

	public static BlockedUserCache getBlockUser() {
		return getInstance().blockUser;
	}

	public static MyProfile getInstance() {
		if (instance == null) {
			instance = new MyProfile();
		}
		return instance;
	}

	public static MyItemCache getItems() {
		return getInstance().items;
	}

	public static UserPetList getPets() {
		return getInstance().pets;
	}

	public static UserProfile getProfile() {
		return getInstance().profile;
	}

	public static UserRoomList getRooms() {
		return getInstance().rooms;
	}

	public static UserToyList getToys() {
		return getInstance().toys;
	}

	public static UserActionData getUserActionData() {
		return getInstance().userActionData;
	}

	public void addUserDataSerial (ApiRequest pRequest, int flags, boolean bCheckFlag) 
	{
		// The six cache serials are always sent. Achievements and the notice list have no serial
		// here.
		int ntPetSerial = pets.getSerial();
		String strTypes = "";
		pRequest.addPostBodyVariable("txnoPets", ""+ntPetSerial);
		pRequest.addPostBodyVariable("txnoActions", ""+actions.getSerial());
		pRequest.addPostBodyVariable("txnoItems", ""+items.getSerial());	
		pRequest.addPostBodyVariable("txnoToys", ""+toys.getSerial());
		pRequest.addPostBodyVariable("txnoRooms", ""+rooms.getSerial());		
		pRequest.addPostBodyVariable("txnoBlocks", ""+blockUser.getSerial());
		if (bCheckFlag) 
		{
			if ((flags & FLAG_USER_DATA_PETS) != 0)	 				strTypes += ",pets";
			if ((flags & FLAG_USER_DATA_ACTIONS) != 0)				strTypes += ",actions";
			if ((flags & FLAG_USER_DATA_ACHIEVEMENTS) != 0)			strTypes += ",achievements";
			if ((flags & FLAG_USER_DATA_ITEMS) != 0)				strTypes += ",items";
			if ((flags & FLAG_USER_DATA_TOYS) != 0)					strTypes += ",toys";
			if ((flags & FLAG_USER_DATA_ROOMS) != 0)				strTypes += ",rooms";
			if ((flags & FLAG_USER_DATA_NOTICE_LIST) != 0)			strTypes += ",noticeList";
			if ((flags & FLAG_USER_DATA_BLOCK_USER) != 0)			strTypes += ",blocks";
			// Set bits build a comma list with a leading comma that substring(1) strips: flags 9
			// (PETS|ITEMS) gives ",pets,items", which becomes "pets,items". Flags 0 send "none".
			pRequest.addPostBodyVariable("type", (strTypes.length() > 0)?(strTypes.substring(1)):"none");		
		}
	}

	public String getMemberUid() {

		// Prefers the uid in the loaded profile and falls back to the "memberUid" preference. It
		// returns null when neither has one, which hasAccount treats as having no account.
		String strUid = (profile==null)?null:profile.getMemberUid();
		if (strUid == null) {
			strUid = PrefStore.getStrValue(AppState.getInstance().getContext(), "memberUid", null);
		}
		return strUid;
	}
	
	public boolean hasAccount () {
		return !StringHelper.isEmpty(getMemberUid());
	}
	
	public void init(Context context) {
		String strFname = context.getFilesDir() + "/login2.dat";
		// The legacy login bundle feeds profile, pets and actions. It may be null, as the check
		// below expects, and each loadFromFile then receives null.
		Bundle pItem = FileUtils.readBundleFromFile(MyProfile.class.getClassLoader(), strFname);
		
		profile = new UserProfile();
		profile.loadFromFile(context, pItem);
		
		pets = new UserPetList();
		pets.loadFromFile(context, pItem);
	
		actions = new PetActionCache();
		actions.loadFromFile(context, pItem);

		String strRoomFname = context.getFilesDir() + "/myRoomInfo2.dat";
		// A second legacy bundle feeds rooms, items and toys.
		Bundle pRoomItem = FileUtils.readBundleFromFile(MyProfile.class.getClassLoader(), strRoomFname);
		
		rooms = new UserRoomList();
		rooms.loadFromFile(context, pRoomItem);
	
		items = new MyItemCache();
		items.loadFromFile(context, pRoomItem);
		
		toys = new UserToyList();
		toys.loadFromFile(context, pRoomItem);
		
		userActionData = new UserActionData();
		// Action data gets no legacy bundle at all.
		userActionData.loadFromFile(context, null);

		String strBlockFname = context.getFilesDir() + "/BlockList.dat";
		Bundle pBlockItem = FileUtils.readBundleFromFile(MyProfile.class.getClassLoader(), strBlockFname);
		blockUser = new BlockedUserCache();
		blockUser.loadFromFile(context, pBlockItem);		

		// Data read from an old file is saved again and the old file is deleted
		if (pBlockItem != null) {
			blockUser.saveToFile(context);
			FileUtils.deleteFileWthBackup(strBlockFname);
		}

		// A non-null legacy bundle means migration: the caches save through their own saveToFile,
		// then the legacy file is deleted, so the migration runs once per file.
		if (pItem != null) {
			profile.saveToFile(context);
			pets.saveToFile(context);
			actions.saveToFile(context);
			FileUtils.deleteFileWthBackup(strFname);
		}

		if (pRoomItem != null) {
			rooms.saveToFile(context);
			items.saveToFile(context);
			toys.saveToFile(context);
			FileUtils.deleteFileWthBackup(strRoomFname);
		}

		// These two log lines are written whether or not Logger.canLog is set.
		Logger.writeLog(Logger.TAG_LIFECYCLE, "MyProfile Init - memberUid : " + getMemberUid());		
		Logger.writeLog(Logger.TAG_LIFECYCLE, "MyProfile Init - isLoginDataReady : " + isLoginDataReady());
	}
	
	public boolean isLoginDataReady () 
	{
		// Ready only with a non-zero registration date, at least one pet and at least one room. A
		// null or empty pet array fails.
		if (profile.getRegDate() == 0)
			return false;
		if (pets.getMyPetInfos() == null || pets.getMyPetInfos().length == 0)
			return false;
		if (rooms.getMyRoomCount() <= 0)
			return false;
		
		return true;
	}
	
	public void logout () {
		Context context = AppState.getInstance().getContext();

		// Preferences are cleared first, so getMemberUid loses its fallback uid.
		PrefStore.clearAll(context);

		profile.clear(context);
		pets.clear(context);
		actions.clear(context);		
		rooms.clear(context);		
		items.clear(context);		
		toys.clear(context);		
		blockUser.clear(context);
		userActionData.clear(context);
		
		// Dropping the instance and calling init builds fresh caches on a new instance. The old
		// caches live on only in references that callers already hold.
		instance = null;
		
		getInstance().init(context);

		// The other managers are reset only after the profile has been rebuilt.
		AchievementManager.getInstance().clear();
		HeartManager.getInstance().logout();
		NotiPopupManager.getInstance().logout();
		PlayingToyManager.getInstance().logout();
		ServiceLogSender.getInstance().logout();
		ChanceManager.getInstance().logout();
		
		ExclamationManager.getInstance().logout(context);
		InteractiveManager.getInstance().logout(context);
		NewsExpressionLimiter.getInstance().logout(context);
		NewsManager.getInstance().logout(context);
		
		GameDataManager.getInstance().logout(context);
	}

	public void setLoginData (JSONObject pData, boolean bCheckRecovery) 
	{
		setLoginData(pData, bCheckRecovery, false);
	}
	
	public void setLoginData (JSONObject pData, boolean bCheckRecovery, boolean bUpdateAll) 
	{
		// bUpdateAll is passed to every cache update. bCheckRecovery only adds the pets' no-home
		// check.
		if (pData == null) return;

		Context context = AppState.getInstance().getContext();
		if (pData.has("serverDate")) 
		{
			// serverDate arrives in seconds and is stored in milliseconds, so 1700000000 becomes
			// 1700000000000.
			long lServerDate = JsonUtil.getJsonLong(pData, "serverDate", 0L) * 1000L;
			ServerTimeUtil.setServerDate(lServerDate);
		}

		profile.update(context, pData, bUpdateAll);
		
		// Each section is applied only when its key is present, so a partial response leaves the
		// other caches untouched.
		JSONObject pSubData = JsonUtil.getJsonObject(pData, "pets");
		if (pSubData != null) 
		{
			pets.update(context, pSubData, bUpdateAll);
			if (bCheckRecovery) pets.checkNoHomePetsState();
			
			pets.checkDuplicated();
		}

		pSubData = JsonUtil.getJsonObject(pData, "actions");
		if (pSubData != null) 
		{
			actions.update(context, pSubData, bUpdateAll);
		}

		pSubData = JsonUtil.getJsonObject(pData, "rooms");
		if (pSubData != null) 
		{
			rooms.update(context, pSubData, bUpdateAll);
		}

		pSubData = JsonUtil.getJsonObject(pData, "items");
		if (pSubData != null) 
		{
			items.update(context, pSubData, bUpdateAll);
			items.checkDuplicated();
		}

		pSubData = JsonUtil.getJsonObject(pData, "toys");
		if (pSubData != null) 
		{
			toys.update(context, pSubData, bUpdateAll);
			toys.checkDuplicated();
		}

		pSubData = JsonUtil.getJsonObject(pData, "blocks");
		if (pSubData != null) 
		{
			blockUser.update(context, pSubData, bUpdateAll);
		}
		
		// Heart and achievement info are updated on every call, even when "achievements" is absent
		// and null is passed.
		HeartManager.getInstance().updateHeartTimeInfo(pData);
		AchievementManager.getInstance().updateAcheivementInfo(JsonUtil.getJsonObject(pData, "achievements"));

		JSONArray jsNotiList = JsonUtil.getJsonArray(pData, "noticeList");
		// The notice list is replaced only when its key exists, and always with serial 0.
		if ( jsNotiList != null )
			NotiPopupManager.getInstance().updateNotiList(jsNotiList, 0);
		
		// Event 25 is sent only after every cache has been updated; ChanceManager reloads after
		// it.
		EventDispatcher.getInstance().dispatchEvent(25, null);
		
		ChanceManager.getInstance().reload();
	}
}
