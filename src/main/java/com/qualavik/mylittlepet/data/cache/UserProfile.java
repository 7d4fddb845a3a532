/*
 * Keeps the user's profile as a file-backed cache that is filled from server JSON and persisted
 * through a Bundle. applyJson overwrites only the fields whose keys appear in a response, turning
 * server seconds into milliseconds and "Y" flags into booleans. saveState and restoreState must
 * use the same Bundle keys. Setters that change a value call saveToFile, and several also dispatch
 * event 25. Attendance rewards live in a separate AttReward.dat file stamped with lastAttDate, and
 * getAttRewards reads that file only while the stamp still matches.
 */
package com.qualavik.mylittlepet.data.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.AttReward;
import com.qualavik.mylittlepet.data.BanInfo;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.appframework.base.BaseActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.FileUtils;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of FileBackedCache whose section key is "profile". Every date field below holds epoch
 * milliseconds once it has been read from the server.
 */
public class UserProfile extends FileBackedCache {

	String memberUid;
	String nickname;
	String profileImage;
	boolean profileModified;
	boolean facebookConnected;
	boolean googleConnected;
	int waitCount;
	String bestFriendUid;
	long heart;
	int friendCount;
	int socialPoint;
	int cookieCount;
	String recoveryUid;
	boolean friendNoti;
	long lastSmallGiftDate;	// 마지막 요청한 날짜
	/**
	 * Like the other *Date fields, ccBeginDate is written by applyJson or updateCcInfo as the
	 * server's seconds value times 1000.
	 */
	long ccBeginDate;
	long regDate;
	/**
	 * ccProc, pcProc and pc2Proc are read as "done/total" number pairs split on "/". For example,
	 * "3/5" means started but not complete.
	 */
	String ccProc;
	String pcProc;
	int ccReward;
	int spin;
	long lastAttDate;
	int attProc;
	int level;
	RoadProc roadProc; 
	String c2Proc;
	String pc2Proc;
	String pc2Reward;
	String sProc;
	String pProc;
	/**
	 * Holds comma-separated "type|number" entries, which getAdProc scans.
	 */
	String adProc;
	int masterGrade;
	int masterMaxGrade;
	
	/**
	 * Not part of saveState. The rewards are loaded lazily from AttReward.dat or set by
	 * setAttReward.
	 */
	AttReward[] attRewards;
	BanInfo banInfo;
	/**
	 * Not persisted, so after a restore it is 0 and needUpdate reports true until applyJson runs.
	 */
	long lastUpdateTime;

	// 테스트 계정 기능용
	long testBeginDate = 0;
	/**
	 * A value of 0 means no override, and getGameLevel returns level.
	 */
	int testGameLevel;
	
	/**
	 * applyJson compares this with the device token's hashCode to decide whether to resend the
	 * token.
	 */
	int tokenNo;
	long pc2BeginDate;
	
	boolean showPackage;	// 패키지 판매 여부
	long packageBeginDate;
	/**
	 * A null here means the server sent no decision. isAllowPetcafe and isAllowHungry then fall
	 * back to the count of visible pets.
	 */
	String allowPetcafe;
	String allowHungry;
	
	public void addWaitCount() {
		waitCount++;
		EventDispatcher.getInstance().dispatchEvent(25, null);
	}

	/**
	 * Keys mirror saveState, and absent keys yield Bundle defaults of 0, false or null. The
	 * exceptions are c2Proc, sProc and pProc, which default to "0/5", "0/0" and "0/0". friendNoti
	 * and showPackage come back from ints, where 1 means true.
	 */
	@Override
	protected void restoreState(Bundle data) throws Throwable {
		memberUid = data.getString("memberUid");
		nickname = data.getString("nickname");
		profileImage = data.getString("profileImage");
		profileModified = data.getBoolean("profileModified");
		lastSmallGiftDate = data.getLong("lastSmallGiftDate");
		ccBeginDate = data.getLong("ccBeginDate");
		regDate = data.getLong("regDate");
		ccProc = data.getString("ccProc");
		pcProc = data.getString("pcProc");
		ccReward = data.getInt("ccReward");
		
		socialPoint = data.getInt("socialPoint");
		cookieCount = data.getInt("cookieCount");
		recoveryUid = data.getString("recoveryUid");
		facebookConnected = data.getBoolean("isFacebookConnected");
		googleConnected = data.getBoolean("isGoogleConnected");
		friendCount = data.getInt("friendCount");
		friendNoti = data.getInt("friendNoti") == 1;
		waitCount = data.getInt("waitCount");
		bestFriendUid = data.getString("bestFriendUid");
		heart = data.getLong("heart");
		spin = data.getInt("spin");
		lastAttDate = data.getLong("lastAttDate");
		attProc = data.getInt("attProc");
		masterGrade = data.getInt("masterGrade");
		masterMaxGrade = data.getInt("masterMaxGrade");
		c2Proc = data.getString("c2Proc", "0/5");
		sProc = data.getString("sProc", "0/0");
		pProc = data.getString("pProc", "0/0");
		adProc = data.getString("adProc");
		tokenNo = data.getInt("tokenNo");
		
		level = data.getInt("level");
		banInfo = data.getParcelable("banInfo");
		pc2BeginDate = data.getLong("pc2BeginDate");
		pc2Proc = data.getString("pc2Proc");
		pc2Reward = data.getString("pc2Reward");
		showPackage = data.getInt("showPackage") == 1;
		packageBeginDate = data.getLong("packageBeginDate");
		allowPetcafe = data.getString("allowPetcafe");
		allowHungry = data.getString("allowHungry");
		roadProc = data.getParcelable("roadProc");
	}

	/**
	 * Partial responses leave the fields they omit unchanged. reset only affects whether banInfo
	 * is cleared. Flag fields become true only for the exact string "Y".
	 */
	@Override
	protected void applyJson(JSONObject data, boolean reset) {
		// 서버에서 결과 데이터 읽기
		if(data.has("memberUid")) {
			this.memberUid = JsonUtil.getJsonString(data, "memberUid", null);
		}
		if(data.has("nickname")) {
			this.nickname = JsonUtil.getJsonString(data, "nickname", null);
		}
		if(data.has("profileImage")) {
			this.profileImage = JsonUtil.getJsonString(data, "profileImage", null);
		}
		if(data.has("profileModified")) {
			this.profileModified = "Y".equals(JsonUtil.getJsonString(data, "profileModified", null));
		}
		if(data.has("heart")) {
			this.heart = JsonUtil.getJsonLong(data, "heart", 0);
		}
		if(data.has("friendCnt")) {
			this.friendCount = JsonUtil.getJsonInt(data, "friendCnt", 0);
		}
		if(data.has("friendNoti")) {
			this.friendNoti = "Y".equals(JsonUtil.getJsonString(data, "friendNoti", null));
		}
		if(data.has("waitCnt")) {
			this.waitCount = JsonUtil.getJsonInt(data, "waitCnt", 0);
		}
		if(data.has("bestFriendUid")) {
			this.bestFriendUid = JsonUtil.getJsonString(data, "bestFriendUid", null);
		}
		if(data.has("facebook")) {
			this.facebookConnected = "Y".equals(JsonUtil.getJsonString(data, "facebook", null));
		}
		if(data.has("google")) {
			this.googleConnected = "Y".equals(JsonUtil.getJsonString(data, "google", null));
		}
		if(data.has("socialPoint")) {
			this.socialPoint = JsonUtil.getJsonInt(data, "socialPoint", 0);
		}
		if(data.has("cookie")) {
			this.cookieCount = JsonUtil.getJsonInt(data, "cookie", 0);
		}
		if(data.has("recoveryUid")) {
			this.recoveryUid = JsonUtil.getJsonString(data, "recoveryUid", null);
		}
		if(data.has("lastHeartDate")) {
			// The server key lastHeartDate feeds lastSmallGiftDate. Seconds become milliseconds,
			// so 1000 becomes 1000000.
			this.lastSmallGiftDate = JsonUtil.getJsonLong(data, "lastHeartDate", 0) * 1000;
		}
		if(data.has("ccBeginDate")) {
			this.ccBeginDate = JsonUtil.getJsonLong(data, "ccBeginDate", 0) * 1000;
		}
		if(data.has("regDate")) {
			this.regDate = JsonUtil.getJsonLong(data, "regDate", 0) * 1000;
		}
		if(data.has("ccProc")) {
			this.ccProc = JsonUtil.getJsonString(data, "ccProc", null);
		}
		if(data.has("pcProc")) {
			this.pcProc = JsonUtil.getJsonString(data, "pcProc", null);
		}
		if(data.has("ccReward")) {
			this.ccReward = JsonUtil.getJsonInt(data, "ccReward", 0);
		}
		if(data.has("spin")) {	// 회전 횟수
			this.spin = JsonUtil.getJsonInt(data, "spin", 0);
		}
		if(data.has("lastAttDate")) {
			this.lastAttDate = JsonUtil.getJsonLong(data, "lastAttDate", 0) * 1000;
		}
		if(data.has("attProc")) {
			this.attProc = JsonUtil.getJsonInt(data, "attProc", 0);
		}
		if(data.has("c2Proc")) {
			this.c2Proc = JsonUtil.getJsonString(data, "c2Proc");
		}
		if(data.has("sProc")) {
			this.sProc = JsonUtil.getJsonString(data, "sProc");
		}
		if(data.has("pProc")) {
			this.pProc = JsonUtil.getJsonString(data, "pProc");
		}
		if(data.has("adProc")) {
			this.adProc = JsonUtil.getJsonString(data, "adProc");
		}
		if(data.has("level")) {
			this.level = JsonUtil.getJsonInt(data, "level", 0);
		}
		if(data.has("tokenNo")) {
			tokenNo = JsonUtil.getJsonInt(data, "tokenNo", 0);
			// A tokenNo of -1 deletes the Firebase token so a new one is issued; a failure is
			// only printed and the rest of the response is still applied.
			if(tokenNo == -1) {	// 서버에서 -1을 내려준 경우
				try {
					// 인스턴스 ID를 지워 토큰을 다시 받게 한다.
					FirebaseMessaging.getInstance().deleteToken();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(data.has("pc2BeginDate")) {
			this.pc2BeginDate = JsonUtil.getJsonLong(data, "pc2BeginDate", 0) * 1000;
		}
		if(data.has("pc2Proc")) {
			this.pc2Proc = JsonUtil.getJsonString(data, "pc2Proc");
		}
		if(data.has("pc2Reward")) {
			this.pc2Reward = JsonUtil.getJsonString(data, "pc2Reward");
		}
		if(data.has("showPackage")) {
			this.showPackage = "Y".equals(JsonUtil.getJsonString(data, "showPackage"));
		}
		if(data.has("packageBeginDate")) {
			this.packageBeginDate = JsonUtil.getJsonLong(data, "packageBeginDate", 0) * 1000;
		}
		if(data.has("allowPetcafe")) {
			this.allowPetcafe = JsonUtil.getJsonString(data, "allowPetcafe");
		}
		if(data.has("allowHungry")) {
			this.allowHungry = JsonUtil.getJsonString(data, "allowHungry");
		}
		
		// petGradeChanged becomes true only when the user action data had no grade recorded yet
		// (-1). It then triggers a single saveToFile of that data below.
		boolean petGradeChanged = false;
		boolean masterGradeChanged = false;
		if(data.has("masterGrade")) {
			masterGrade = JsonUtil.getJsonInt(data, "masterGrade", 0);
			// 아직 기록된 값이 없으면(-1) 현재 값을 저장해 둔다.
			if(MyProfile.getUserActionData().getLastMasterGrade() == -1) {
				MyProfile.getUserActionData().setLastMasterGrade(masterGrade);
				petGradeChanged = true;
			}
		}
		if(data.has("masterMaxGrade")) {
			masterMaxGrade = JsonUtil.getJsonInt(data, "masterMaxGrade", 0);
			// 아직 기록된 값이 없으면(-1) 현재 값을 저장해 둔다.
			if(MyProfile.getUserActionData().getLastMasterMaxGrade() == -1) {
				MyProfile.getUserActionData().setLastMasterMaxGrade(masterMaxGrade);
				petGradeChanged = true;
			}
		}
		
		// Because && binds tighter than ||, banInfo is cleared on reset, or when the response
		// carries both regDate and cookie. The banInfo key, if present, then sets it again.
		if(reset || data.has("regDate") && data.has("cookie")) {
			banInfo = null;
		}
		if(data.has("banInfo")) {
			banInfo = new BanInfo(JsonUtil.getJsonObject(data, "banInfo"));
		}
		if(data.has("roadProc")) {
			this.roadProc = new RoadProc(JsonUtil.getJsonString(data, "roadProc"));
		}
		
		// The Context comes from AppState and is shared by the save, the notification and the
		// preference write below.
		Context ctx = AppState.getInstance().getContext();
		if(petGradeChanged) {	// 처음 기록한 등급 정보를 저장한다.
			MyProfile.getUserActionData().saveToFile(ctx);
		}
		
		// 등급이 바뀌었으면 푸시 노티를 만들어 준다.
		masterGradeChanged = this.masterGrade != MyProfile.getProfile().getMasterGrade(); 
		boolean masterMaxGradeChanged = this.masterMaxGrade != MyProfile.getProfile().getMasterMaxGrade();
		if(masterGradeChanged || masterMaxGradeChanged) {
			Intent intent = new Intent();
			intent.putExtra("type", "PM");
			intent.putExtra("level", "2");
			intent.putExtra("notiType", "GCM");
			intent.putExtra("isNotification", "Y");
			intent.putExtra("message", String.format(ctx.getString(R.string.petbook_ui_push_noti), getNickname(false), masterGrade));
			PushNotificationHandler handler = new PushNotificationHandler(ctx);
			handler.newProcessPushNotiMessage(ctx, intent, null);
		}

		// 저장된 memberUid와 다르면 갱신한다.
		String prevUid = PrefStore.getStrValue(ctx, "memberUid", null);
		if(memberUid != null && !memberUid.equals(prevUid)) {
			PrefStore.setStrValue(ctx, "memberUid", memberUid);
		}
		
		// This runs after lastAttDate has been applied in the same call, so the reward file
		// written by setAttReward is stamped with the new attendance date.
		JSONArray jsonAttReward = JsonUtil.getJsonArray(data, "attReward");
		if(jsonAttReward != null) {
			setAttReward(jsonAttReward);
		}
		lastUpdateTime = System.currentTimeMillis();

		// When no device token is known, nothing is sent. Otherwise the token is resent whenever
		// its hashCode differs from the tokenNo held by the server.
		String devToken = AppState.getInstance().getDeviceToken();
		if(devToken != null) {
			if(devToken.hashCode() != tokenNo){
				PushNotificationHandler.sendGCMToken();
			}
		}
	}

	/**
	 * The preference is written first and the field second, and the recovery uid is dropped. This
	 * method does not call saveToFile itself.
	 */
	public void changeMemberUid(String newMemberUid) {
		PrefStore.setStrValue(AppState.getInstance().getContext(), "memberUid", newMemberUid);
		this.memberUid = newMemberUid;
		this.recoveryUid = null;

		MyProfile.getUserActionData().resetMasterGrade(); // 마스터 등급 기록을 초기화한다.
	}
	
	/**
	 * A null or unchanged nickname does nothing. A real change is saved and then announced with
	 * event 25.
	 */
	public void changeNickname(String newNickname) {
		if(newNickname == null) return;
		if(newNickname.equals(nickname)) return;
		
		nickname = newNickname;
		saveToFile(AppState.getInstance().getContext());
		
		EventDispatcher.getInstance().dispatchEvent(25, null);
	}

	/**
	 * The attendance reward file sits outside the base cache state, so it has to be deleted
	 * separately here.
	 */
	@Override
	public void clear(Context ctx) {
		super.clear(ctx);
		String prevFileName = getAttRewardFile(ctx);
		FileUtils.deleteFileWthBackup(prevFileName);
	}
	
	public void clearBestFriendUid() {
		this.bestFriendUid = null;
		saveToFile(AppState.getInstance().getContext());
	}

	/**
	 * Every key here must match restoreState. attRewards, lastUpdateTime and the test overrides
	 * are deliberately absent. Booleans that restoreState reads as ints are stored as 1 or 0.
	 */
	@Override
	protected void saveState(Bundle data) {
		data.putString("memberUid", memberUid);
		data.putString("nickname", nickname);
		data.putString("profileImage", profileImage);
		data.putBoolean("profileModified", profileModified);
		data.putLong("lastSmallGiftDate", lastSmallGiftDate);
		data.putBoolean("isFacebookConnected", facebookConnected);
		data.putBoolean("isGoogleConnected", googleConnected);
		data.putInt("socialPoint", socialPoint);
		data.putInt("cookieCount", cookieCount);
		data.putString("recoveryUid", recoveryUid);
		data.putLong("ccBeginDate", ccBeginDate);
		data.putString("ccProc", ccProc);
		data.putString("pcProc", pcProc);
		data.putInt("ccReward", ccReward);
		data.putLong("regDate", regDate);
		data.putInt("friendCount", friendCount);
		data.putInt("friendNoti", friendNoti?1:0);
		data.putInt("waitCount", waitCount);
		data.putString("bestFriendUid", bestFriendUid);
		data.putLong("heart", heart);
		data.putInt("spin", spin);
		data.putLong("lastAttDate", lastAttDate);
		data.putInt("attProc", attProc);
		
		data.putInt("masterGrade", masterGrade);
		data.putInt("masterMaxGrade", masterMaxGrade);
		
		data.putString("c2Proc", c2Proc);
		data.putString("sProc", sProc);
		data.putString("pProc", pProc);
		data.putString("adProc", adProc);
		data.putInt("tokenNo", tokenNo);
		data.putInt("level", level);
		data.putParcelable("banInfo", banInfo);
		
		data.putLong("pc2BeginDate", pc2BeginDate);
		data.putString("pc2Proc", pc2Proc);
		data.putString("pc2Reward", pc2Reward);
		data.putInt("showPackage", showPackage ? 1 : 0);
		data.putLong("packageBeginDate", packageBeginDate);
		data.putString("allowPetcafe", allowPetcafe);
		data.putString("allowHungry", allowHungry);
		data.putParcelable("roadProc", roadProc);
	}
	
	// =================================================================================================
	// 고유 함수 영역
	// =================================================================================================
	
	String getAttRewardFile(Context ctx) {
		// The file sits in the app's private files directory and is shared by getAttRewards,
		// setAttReward and clear.
		return ctx.getFilesDir() + "/AttReward.dat";
	}
	
	/**
	 * Returns the number of the first entry whose text starts with type, and 0 when adProc is null
	 * or nothing matches. With "a|3,b|5", getAdProc("b") returns 5. Matching is by prefix, so an
	 * earlier "bb|7" would win for "b". An entry with no "|" part throws.
	 */
	public int getAdProc(String type) {
		if(adProc == null) return 0;
		String[] pairs = adProc.split(",");
		for(String pair: pairs) {
			if(pair.startsWith(type)) {
				String[] nums = pair.split("\\|");
				return Integer.valueOf(nums[1]);
			}
		}
		return 0;
	}
	
	public int getAttProc() {
		return attProc;
	}
	
	/**
	 * The in-memory array wins. Otherwise the file is read, and null is returned when it is
	 * missing or was stamped with a different lastAttDate, so rewards from an older attendance are
	 * ignored. A successful read is kept in attRewards for later calls.
	 */
	public AttReward[] getAttRewards() {
		if(attRewards != null) return attRewards;
		
		String fileName = getAttRewardFile(AppState.getInstance().getContext());
		Bundle data = FileUtils.readBundleFromFile(AttReward.class.getClassLoader(), fileName);
		if(data == null) return null;
		
		// 저장 시점의 lastAttDate와 다르면 리턴하지 않는다.
		long prevAttDate = data.getLong("lastAttDate");
		if(prevAttDate != lastAttDate) return null;
			
		// 캐시 데이터 읽고 리턴
		Parcelable[] pArray = data.getParcelableArray("attRewards");
		int count = pArray.length;
		attRewards = new AttReward[count];
		for(int i = 0; i < count; i++) {
			attRewards[i] = (AttReward)pArray[i];
		}
		return attRewards;
	}
	
	public BanInfo getBanInfo() {
		return banInfo;
	}
	
	public String getBannedMessage() {
		if(banInfo == null) return null;
		else return banInfo.getBannedMessage();
	}
	

	public String getBestFriendUid() {
		return this.bestFriendUid;
	}
	
	public String getC2Proc() {
		return this.c2Proc;
	}

	public String getCcProc() {
		return this.ccProc;
	}
	
	public int getCcReward() {
		return this.ccReward;
	}
	
	public long getCookieChanceBeginDate() {
		// 테스트 계정용으로 지정한 값이 있으면 그 값을 리턴
		if(testBeginDate != 0)
			return testBeginDate;
		
		return this.ccBeginDate;
	}
	
	public int getCookieCount() {
		return this.cookieCount;
	}
	
	public int getFriendCount() {
		return this.friendCount;
	}
	
	/**
	 * A nonzero testGameLevel overrides the server level.
	 */
	public int getGameLevel() {
		if(testGameLevel == 0) {
			return this.level;
		} else {
			return testGameLevel;
		}
	}
	
	public long getHeart() {
		// Adds hearts still pending in HeartManager, so 10 stored plus 3 pending gives 13.
		// getHeartCountString formats the same sum, while getMyCost uses the stored count alone.
		return this.heart + HeartManager.getInstance().getPendingHeartCount();
	}
	
	public String getHeartCountString() {
		long currentHeart = this.heart + HeartManager.getInstance().getPendingHeartCount();
		return PetUtils.getHeartCountString(currentHeart);
	}
	
	public String getLargetProfileImage() {
		return PetUtils.getLargePhotoUrl(this.profileImage);
	}
	
	public long getLastSmallGiftDate() {
		return this.lastSmallGiftDate;
	}
	
	public int getMasterGrade() {
		return this.masterGrade;
	}

	public int getMasterMaxGrade() {
		return this.masterMaxGrade;
	}

	public String getMemberUid() {
		return this.memberUid;
	}

	public int getMyCost() {
		// In cookie cost mode this returns cookieCount. Otherwise it returns heart narrowed to
		// int, without pending hearts.
		return RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Cookie ? cookieCount : (int)heart;
	}
	
	/**
	 * Starts at level + 1 and steps down until GameDataManager has a mission for that level,
	 * stopping at 1. With level 30 and no mission 31 defined, the result is 30.
	 */
	public int getNextGameLevel() {
		int nextLevel = getGameLevel() + 1;
		while(nextLevel > 1 && GameDataManager.getInstance().getGameMission(nextLevel) == null) {
			nextLevel--;
		}
		return nextLevel;
	}
	
	/**	유저 닉네임을 얻는다. noAlias가 false이고 닉네임이 없으면 상태가 1인 펫의 보호자 이름을 리턴한다. 	*/
	public String getNickname(boolean noAlias) {
		if(!noAlias) {
			// 유저 닉네임이 없다면... 키우고 있는 펫 중 하나를 선택해 그 이름을 리턴한다.
			if(this.nickname == null || this.nickname.length() <= 0) {
				// The first pet in list order with status 1 supplies the alias. If no pet has that
				// status, the method returns "" instead of null.
				for(UserPetInfo p: MyProfile.getPets().getMyPetInfos()) {
					if(p.getStatus() == 1) {
						return PetUtils.getPetParentName(p.getPetId(), p.getName(), false);
					}
				}
				return "";
			}
		}

		// With noAlias true, the raw field is returned, which may be null or empty.
		return this.nickname;
	}
	
	public String getPProc() {
		return this.pProc;
	}
	
	public long getPackageBeginDate() {
		return packageBeginDate;
	}
	
	public long getPackageEndDate() {
		// The end is the begin date plus the period from RawDataCache, so it is only meaningful
		// while packageBeginDate is set.
		long packagePeriod = RawDataCache.getInstance().getPackagePeriod();
		return packageBeginDate + packagePeriod;
	}
	
	public long getPc2BeginDate() {
		return pc2BeginDate;
	}

	public String getPc2Proc() {
		return this.pc2Proc;
	}

	public String getPc2Reward() {
		return this.pc2Reward;
	}
	
	public String getPcProc() {
		return this.pcProc;
	}
	
	public String getProfileImage() {
		return PetUtils.getPhotoUrl(this.profileImage);
	}

	public String getRecoveryUid() {
		return this.recoveryUid;
	}
	
	public long getRegDate() {
		return regDate;
	}
	
	public RoadProc getRoadProc() {
		// Never returns null. An empty RoadProc is created and kept, so saveState will persist it
		// afterwards.
		if(roadProc == null) {
			roadProc = new RoadProc((String) null);
		}
		return roadProc;
	}
	
	public String getSProc() {
		return this.sProc;
	}
	
	public int getSocialPoint() {
		return this.socialPoint;
	}
	
	public int getSpin() {
		return this.spin;
	}
	public int getTokenNo() {
		return this.tokenNo;
	}
	
	public int getWaitCount() {
		return this.waitCount;
	}
	
	/**
	 * True when the first number is above 0, so "3/5" gives true and "0/5" gives false. A
	 * non-numeric value throws.
	 */
	public boolean hasCcInfo() {
		if(this.ccProc == null) return false;
		String[] pair = this.ccProc.split("\\/");
		if(Integer.valueOf(pair[0]) > 0) return true;
		return false;
	}

	/**
	 * True when done reaches total, so "5/5" and "6/5" give true and "4/5" gives false.
	 */
	public boolean hasCompleteCc() {
		if(ccProc == null) return false;
		String[] pair = this.ccProc.split("\\/");
		if(Integer.valueOf(pair[0]) >= Integer.valueOf(pair[1])) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasCompletePc() {
		// The achievement "ad" counts as complete even when pcProc is null.
		if(AchievementManager.getInstance().isAchieved("ad")) return true;
		if(pcProc == null) return false;
		String[] pair = this.pcProc.split("\\/");
		if(Integer.valueOf(pair[0]) >= Integer.valueOf(pair[1])) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean hasNewFriendInfo() {
		return this.waitCount > 0;
	}
	
	public boolean hasPcInfo() {
		if(this.pcProc == null) return false;
		String[] pair = this.pcProc.split("\\/");
		if(Integer.valueOf(pair[0]) > 0) return true;
		return false;
	}
	
	/**
	 * This is true when no attendance was ever recorded (0). It is false when the server clock is
	 * behind lastAttDate. Otherwise it is true only when the two times fall on different days.
	 */
	public boolean hasTodayAttReward() {
		if(lastAttDate == 0) return true;
		
		long now = ServerTimeUtil.getCurrentServerTime();
		if(now < lastAttDate) return false;
		
		return !DateTimeUtils.isSameDay(lastAttDate, now);
	}
	
	/**
	 * A server value of "N" forbids hungry mode outright. Any other value, including "Y", still
	 * needs at least two visible pets.
	 */
	public boolean isAllowHungry() {
		if(allowHungry != null) {
			if("N".equals(allowHungry)) return false;
		}
		
		// 보이는 펫이 2마리 이상이어야 한다.
		return MyProfile.getPets().getVisiblePetInfos().length >= 2;
	}

	public boolean isAllowPetcafe() {
		// 서버에서 내려준 값이 있으면 그 값을 따른다.
		if(allowPetcafe != null) {
			boolean petcafeAvail = "Y".equals(allowPetcafe);
			return petcafeAvail;
		}
		
		// A-1) SNS 로그인 상태일 때만, 펫카페 기능이 제한적으로 열린다. 
		if(!isSNSConnected()) return false;
		
		// A-2) 키우는 펫이 2마리 이상이어야 한다.
		return MyProfile.getPets().getVisiblePetInfos().length >= 2;
	}
	
	public boolean isFacebookConnected() {
		return this.facebookConnected;
	}
	
	public boolean isFriendNoti() {
		return friendNoti;
	}
	
	public boolean isGoogleConnected() {
		return this.googleConnected;
	}
	
	/**
	 * The window runs from pc2BeginDate through 86,400,000 ms (24 hours) later. Within it, "2/3"
	 * gives true, while "3/3" or a value without two parts gives false.
	 */
	public boolean isPetChance2Avail() {
		long now = ServerTimeUtil.getCurrentServerTime();
		if(this.pc2BeginDate == 0) return false;
		if(now < this.pc2BeginDate) return false;
		if(now > this.pc2BeginDate + 86400000L) return false;	// 시작 후 하루 동안만 유효
		
		if(this.pc2Proc == null) return false;
		String[] pair = this.pc2Proc.split("/");
		if(pair.length < 2) return false;
		
		return Integer.valueOf(pair[0]) < Integer.valueOf(pair[1]);
	}
	
	public boolean isProfileModified() {
		return profileModified;
	}
	
	public boolean isSNSConnected() {
		// Both operands are plain booleans, so the non-short-circuit | gives the same result as
		// ||.
		return this.facebookConnected | this.googleConnected;
	}
	
	public boolean isShowPackage() {
		// Needs the flag plus a server time within the begin and end dates, both ends inclusive.
		// The dates are read through MyProfile.getProfile().
		if(!showPackage) return false;
		
		long now = ServerTimeUtil.getCurrentServerTime();
		if(now > MyProfile.getProfile().getPackageEndDate()) return false;
		if(now < MyProfile.getProfile().getPackageBeginDate()) return false;
		return true;
	}

	public boolean needUpdate() {
		// 600000 ms is 10 minutes since the last applyJson.
		return System.currentTimeMillis() - lastUpdateTime > 600000;	// 10분에 한번 씩 업데이트
	}
	
	/**
	 * Replaces the array and writes it together with the current lastAttDate. That stamp is what
	 * getAttRewards later checks before trusting the file.
	 */
	public void setAttReward(JSONArray json) {
		int size = json.length();
		attRewards = new AttReward[size];
		for(int i = 0; i < size; i++) {
			attRewards[i] = new AttReward(JsonUtil.getJsonObject(json, i));
		}

		String fileName = getAttRewardFile(AppState.getInstance().getContext());
		Bundle data = new Bundle();
		data.putLong("lastAttDate", lastAttDate);
		data.putParcelableArray("attRewards", attRewards);
		FileUtils.saveBundleToFile(data, fileName);
	}

	/**
	 * Unchanged counts are ignored. A change is saved before event 25 fires, so listeners see the
	 * persisted value.
	 */
	public void setCookieCount(int count) {
		if(cookieCount == count) return;
		
		cookieCount = count;
		saveToFile(AppState.getInstance().getContext());
		
		// 이벤트 처리
		EventDispatcher.getInstance().dispatchEvent(25, null);
	}
	
	/**
	 * Updates memory only, with no save and no event. The value is persisted only when something
	 * else calls saveToFile.
	 */
	public void setFriendCount(int count) {
		this.friendCount = count;		
	}
	
	public void setFriendNoti(boolean b) {
		this.friendNoti = b;
		saveToFile(AppState.getInstance().getContext());
	}
	
	/**
	 * Saves on change but dispatches no event, unlike setHeart and setCookieCount.
	 */
	public void setGameLevel(int level) {
		if(this.level == level) return;
		
		this.level = level;
		saveToFile(AppState.getInstance().getContext());
		
	}
	
	/**
	 * Behaves the same as updateHeart: it ignores an unchanged value, otherwise saves and fires
	 * event 25.
	 */
	public void setHeart(long heart) {
		if(this.heart == heart) return;
		
		this.heart = heart;
		saveToFile(AppState.getInstance().getContext());
		
		// 이벤트 처리
		EventDispatcher.getInstance().dispatchEvent(25, null);
	}

	public void setTestBeginDate(long beginDate) {
		// ChanceManager is reloaded after the change, and getCookieChanceBeginDate now returns the
		// override while it is nonzero.
		this.testBeginDate = beginDate;
		ChanceManager.getInstance().reload();
	}
	
	public void setTestGameLevel(int level) {
		this.testGameLevel = level;
	}

	/**	차단 상태인 경우 차단 공지 메시지를 화면에 표시한다.	*/
	public boolean showBannedMessage(BaseActivity baseActivity) {
		// The message is taken from MyProfile.getProfile() rather than this instance. The return
		// value tells the caller whether a message was shown.
		String msg = MyProfile.getProfile().getBannedMessage();
		if(msg != null) {
			baseActivity.showMessage(msg, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Passing null clears an existing ban. Otherwise a new BanInfo replaces the old one unless
	 * equals reports them the same. The file is written only when something changed.
	 */
	public void updateBanInfo(JSONObject banInfo) {
		if(banInfo == null) {
			if(this.banInfo == null) return;
			this.banInfo = null;
		} else {
			// 현재 값과 비교해서 같다면 리턴
			BanInfo newInfo = new BanInfo(banInfo);
			if(newInfo.equals(this.banInfo)) return;
			this.banInfo = newInfo;
		}
		saveToFile(AppState.getInstance().getContext());
	}
	
	public void updateCcInfo(JSONObject data) {
		// Does nothing without ccBeginDate. Otherwise it stores the begin date in milliseconds and
		// the progress string, saves, and reloads ChanceManager.
		if(!data.has("ccBeginDate")) return;
		ccBeginDate = JsonUtil.getJsonLong(data, "ccBeginDate", 0) * 1000;
		ccProc = JsonUtil.getJsonString(data, "ccProc");
		saveToFile(AppState.getInstance().getContext());
		
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_CHANCE, String.format("Chance Info Updated - BeginDate : %s, ccProc : %s", DateTimeUtils.getDateTimeString(ccBeginDate), ccProc));
		
		ChanceManager.getInstance().reload();
	}
	
	public void updateChanceInfo(JSONObject data) {
		// Gated on regDate alone. A missing ccBeginDate therefore becomes 0 and a missing ccReward
		// becomes 0, before the save and the ChanceManager reload.
		if(!data.has("regDate")) return;
		ccBeginDate = JsonUtil.getJsonLong(data, "ccBeginDate", 0) * 1000;
		regDate = JsonUtil.getJsonLong(data, "regDate", 0) * 1000;
		ccProc = JsonUtil.getJsonString(data, "ccProc");
		pcProc = JsonUtil.getJsonString(data, "pcProc");
		ccReward = JsonUtil.getJsonInt(data, "ccReward", 0);
		saveToFile(AppState.getInstance().getContext());
		
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_CHANCE, String.format("Chance Info Updated - BeginDate : %s, RegDate : %s, ccProc : %s, pcProc : %s, ccReward : %d", DateTimeUtils.getDateTimeString(ccBeginDate), DateTimeUtils.getDateTimeString(regDate), ccProc, pcProc, ccReward));
		ChanceManager.getInstance().reload();
	}
	
	/**
	 * Same as setHeart: an unchanged value is skipped, otherwise it saves and fires event 25.
	 */
	public void updateHeart(long heart) {
		if(this.heart == heart) return;
		
		this.heart = heart;
		saveToFile(AppState.getInstance().getContext());
		
		// 이벤트 처리
		EventDispatcher.getInstance().dispatchEvent(25, null);
	}	

	/**
	 * Follows the same rule as updateBanInfo: null clears, an equal RoadProc is skipped, and any
	 * change is saved.
	 */
	public void updateRoadProc(String roadProc) {
		if(roadProc == null) {
			if(this.roadProc == null) return;
			this.roadProc = null;
		} else {
			RoadProc newProc = new RoadProc(roadProc);
			if(newProc.equals(this.roadProc)) return;
			this.roadProc = newProc;
		}
		saveToFile(AppState.getInstance().getContext());
	}

	public void updateTokenNo(int tokenNo) {
		// Always saves, even when the value is unchanged.
		this.tokenNo = tokenNo;
		saveToFile(AppState.getInstance().getContext());
	}
	
	@Override
	public String getSectionKey() {
		// The base cache uses this key to name the section this profile is stored under.
		return "profile";
	}

}
