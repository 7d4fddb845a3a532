/*
 * Drives one pet on screen by building on the balloon-capable object control it extends. It saves
 * each pet's home position and boolean states, plus heart cool times, to files named after the
 * pet's uid. It also tracks the exclamation, heart, gift, speech and remaining-time balloons in
 * fields, which notifyRemoveDecoView clears when each balloon goes away. addHeart rolls for a
 * reward and shows either a GiftBalloon or a HeartBounce. The static heartInfoCache lets a heart
 * that is still pending be shown again after the pet's resource reloads. Most methods return early
 * until setUserPetInfo has supplied a pet.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.HistoryItem;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.PetHeartCoolTime;
import com.qualavik.mylittlepet.data.TodayHeartInfo;
import com.qualavik.mylittlepet.data.UserInfoBase;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.manager.TimeStateManager;

import util.DateTimeUtils;
import util.FileUtils;
import util.Logger;
import app.util.NetworkUtils;
import util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;

public class PetControl extends ObjBalloonControl {

	/**
	 * Keyed by pet uid (userPetInfo.getObjId()) and shared by every PetControl. notifyAddDecoView
	 * fills an entry, onObjResourceResult takes it out to show the heart again, and removing the
	 * heart balloon deletes it.
	 */
	static HashMap<String, AddHeartInfo> heartInfoCache = new HashMap<String, AddHeartInfo>();

    protected UserPetInfo userPetInfo;

    protected GiftBalloon giftBalloon;
    protected HeartBounce heartBalloon;

    protected ExclamationBalloon exclamationBalloon;

    protected DecoView speechBalloon;

    /**
     * The y ratio (0.10 to 0.90) last loaded or saved. While the "fence" state is on, this value
     * is saved again as the y position.
     */
    protected float lastFenceRY;

    protected RemainTimeBalloon inDateBalloon;
    /**
     * Remembers that the balloon was asked for, so showInDateBalloon can still create it later,
     * once the resource has loaded.
     */
    protected boolean inDateShowing;

    /**
     * A hungry scenario must last longer than this before it counts as feeding.
     */
    final long feedDelayMillis = 3000L;
    /**
     * Wall-clock start of the current hungry scenario, or 0 when none is pending.
     */
    protected long lastHungryTime;

    /**
     * Gates both addHeart and the showing again of a cached heart in onObjResourceResult.
     */
    protected boolean canReceiveHeart = false;

    public PetControl(Context context, boolean desktopMode) {
        super(context, desktopMode);
    }

    public PetControl(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    // 펫별 초기 상태를 상태 파일에 저장
    public static void setInitialState(String petUid, HashMap<String, Boolean> initialStates) {
        // Only keys mapped to true are written. No "coolTimes" entry is stored, so a later
        // loadPetState passes null to updateLastHeartTimes.
        Bundle b = new Bundle();
        Iterator<String> it = initialStates.keySet().iterator();
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_STATE, "Save Initial States");
        Bundle b2 = null;
        while(it.hasNext()) {
            String key = it.next();
            if(initialStates.get(key) == true) {
                if(b2 == null)
                    b2 = new Bundle();

                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_STATE, "Save Initial State : key - " + key);
                b2.putBoolean(key, true);
            }
        }
        // b2 stays null when no key is true. loadPetState then finds no "state" bundle and
        // restores no keys.
        b.putBundle("state", b2);

        // Uses the same "PetState_<uid>.dat" name as getPetStateDataFilename, but takes the files
        // dir from the app context, so no control instance is needed.
        FileUtils.saveBundleToFile(b, AppState.getInstance().getContext().getFilesDir() + "/PetState_" + petUid + ".dat");
    }

    public void setCanReceiveHeart(boolean value) {
    	canReceiveHeart = value;
    }
    
    /**
     * Deletes both files of this pet, each also under its name with "_" appended. Needs
     * userPetInfo to be set, because both names use its uid.
     */
    public void removeSavedData() {
        String filename = getHomeSettingDataFilename();
        FileUtils.deleteFile(filename);
        FileUtils.deleteFile(filename + "_");

        filename = getPetStateDataFilename();
        FileUtils.deleteFile(filename);
        FileUtils.deleteFile(filename + "_");
    }

    /**
     * Works only in desktop mode. The position is stored as fractions of the background size, so
     * it can be rebuilt at any size.
     */
    public void loadHomePetSetting() {
        if(desktopMode == false || userPetInfo == null)
            return;

        Bundle b = FileUtils.readBundleFromFile(getContext().getClassLoader(), getHomeSettingDataFilename());
        float xr;
        float yr;

        if(b != null) {
            int cw = getBGWidth();
            int ch = getBGHeight();

            // A key that is missing falls back to a random ratio. For example, a draw of 300 gives
            // x = 500/1000 = 0.5, and a draw of 250 gives y = 0.5.
            xr = b.getFloat("x", (float) (PetUtils.getRandomInt(600) + 200) / 1000);
            yr = b.getFloat("y", (float) (PetUtils.getRandomInt(500) + 250) / 1000);
            // Keeps x within 0 to 1 and y within 0.10 to 0.90. A saved y of 0.95 becomes 0.90,
            // which on a background 1080 tall puts the pet at y 972.
            if(xr < 0f)
                xr = 0f;
            else if(xr > 1f)
                xr = 1f;

            if(yr < 0.10f)
                yr = 0.10f;
            else if(yr > 0.90f)
                yr = 0.90f;

            lastFenceRY = yr;
            objPosition.x = (int) (cw * xr);
            objPosition.y = (int) (ch * yr);

        }
        else {
            // With no file at all, the same random placement and clamping are used as for missing
            // keys.
            int cw = getBGWidth();
            int ch = getBGHeight();

            xr = (float) (PetUtils.getRandomInt(600) + 200) / 1000;
            yr = (float) (PetUtils.getRandomInt(500) + 250) / 1000;
            if(xr < 0f)
                xr = 0f;
            else if(xr > 1f)
                xr = 1f;

            if(yr < 0.10f)
                yr = 0.10f;
            else if(yr > 0.90f)
                yr = 0.90f;

            objPosition.x = (int) (cw * xr);
            objPosition.y = (int) (ch * yr);
            lastFenceRY = yr;
        }
    }


    protected String getHomeSettingDataFilename() {
        return getContext().getFilesDir() + "/Pet_" + userPetInfo.getObjId() + ".dat";
    }

    /**
     * With changeSide, x snaps to an edge: a ratio of 0.3 saves as 0 and 0.5 saves as 1.
     */
    public void saveHomePetSetting(boolean changeSide, boolean ignoreFenceY) {
        if(desktopMode == false || userPetInfo == null)
            return;

        Bundle b = new Bundle();

        int cw = getBGWidth();
        int ch = getBGHeight();

        float xr = (float) objPosition.x / cw;
        float yr = (float) objPosition.y / ch;

        if(changeSide) {
            if(xr < 0.5)
                xr = 0f;
            else
                xr = 1f;
        }

        // When y is exactly at the top (ratio 0), an empty bundle is still saved.
        // loadHomePetSetting then sees a non-null bundle and takes its random defaults.
        if(yr != 0f) {
            b.putFloat("x", xr);
            // While the "fence" state is on, y is held at lastFenceRY, unless ignoreFenceY asks
            // for the real position.
            if(ignoreFenceY == false && getObjState("fence")) {
                b.putFloat("y", lastFenceRY);
            }
            else {
                b.putFloat("y", yr);
                lastFenceRY = yr;
            }
        }

        FileUtils.saveBundleToFile(b, getHomeSettingDataFilename());
    }

    /**
     * curPos is the anchorPoint object itself, so it is rescaled in place. For example, x 540 on
     * an old width of 1080 becomes 960 on a new width of 1920. After that, moveObjPosition gets
     * the old position.
     */
    public void updateRotation(Point oldPos, Point oldScreenSize, Point newScreenSize) {
        Point curPos = anchorPoint;

        float xRatio = (float) curPos.x / oldScreenSize.x;
        float yRatio = (float) curPos.y / oldScreenSize.y;

        curPos.x = (int) (newScreenSize.x * xRatio);
        curPos.y = (int) (newScreenSize.y * yRatio);

        moveObjPosition(oldPos, true);
    }

    protected String getPetStateDataFilename() {
        return getContext().getFilesDir() + "/PetState_" + userPetInfo.getObjId() + ".dat";
    }

    /**
     * A pet counts as the user's own when its uid is found in the profile's pet list.
     */
    public boolean isMyPet() {
    	if(userPetInfo == null)
    		return false;

    	return MyProfile.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId()) != null;
    }
    
    /**
     * Only a VisitingPetInfo that is marked as a street pet counts as wild.
     */
    public boolean isWildPet() {
    	if(userPetInfo == null)
    		return false;
    	
    	if(userPetInfo instanceof VisitingPetInfo == false)
    		return false;
    	
    	VisitingPetInfo vpInfo = (VisitingPetInfo) userPetInfo;
    	return vpInfo.isStreetPet();
    }
    
    public void loadPetState() {
    	if(userPetInfo == null)
    		return;
    	
        // checkFleeState runs on the emptied map, before the saved keys are merged in.
        states.clear();
        
        checkFleeState();
        
        Bundle b = FileUtils.readBundleFromFile(getContext().getClassLoader(), getPetStateDataFilename());
        if(b != null) {
        	if(Logger.canLog)
        		Logger.writeLog(Logger.TAG_STATE, "Load States");
        	
        	Bundle b2 = b.getBundle("state");
        	if(b2 != null) {
        		for(String key: b2.keySet()) {
        			states.put(key, true);
        			if(Logger.canLog)
		        		Logger.writeLog(Logger.TAG_STATE, "Load State : key - " + key);
        		}
        	}
        	
        	// Each stored Parcelable is cast to PetHeartCoolTime. When the array is absent, null
        	// is passed on instead.
        	PetHeartCoolTime[] arCoolTimes = null;
        	Parcelable[] ar = b.getParcelableArray("coolTimes");
        	if(ar != null) {
        		int len = ar.length;
        		arCoolTimes = new PetHeartCoolTime[len];
        		for(int i=0; i<len; i++) {
        			arCoolTimes[i] = (PetHeartCoolTime) ar[i];
        		}
        	}
        	userPetInfo.updateLastHeartTimes(arCoolTimes);
        }

        // A chick pet always ends up with exactly one of chick or egg. With neither, chick is
        // added; with both, egg is dropped; egg alone stays.
        if(PetInfo.isChick(objId)) {
            boolean chick = states.containsKey("chick");
            boolean egg = states.containsKey("egg");

            if(chick == false && egg == false)
                states.put("chick", true);

            if(chick)
                states.remove("egg");
        }
    }

    /**
     * Mirrors setInitialState but also stores the heart cool times. Entries whose value is false
     * are not written, so on reload they read as absent.
     */
    public void savePetState() {
    	if(userPetInfo == null)
    		return;
    	
        Bundle b = new Bundle();
        Bundle b2 = null;

        Iterator<String> it = states.keySet().iterator();
        if(Logger.canLog)
    		Logger.writeLog(Logger.TAG_STATE, "Save States");
        while(it.hasNext()) {
            String key = it.next();
            if(states.get(key) == true) {
                if(b2 == null)
                    b2 = new Bundle();

                if(Logger.canLog)
            		Logger.writeLog(Logger.TAG_STATE, "Save State : key - " + key);
                b2.putBoolean(key, true);
            }
        }
        b.putBundle("state", b2);
        b.putParcelableArray("coolTimes", userPetInfo.getLastHeartTimes());

        FileUtils.saveBundleToFile(b, getPetStateDataFilename());
    }

    /**
     * Runs when a non-hungry scenario starts and in clearAll. If a hungry scenario began at 10,000
     * ms and this runs at 14,000 ms, the 4,000 ms gap is over 3,000, so a feed is recorded. The
     * mark is reset either way, so each hungry period counts at most once.
     */
    void updateFeedTime() {
    	if(lastHungryTime == 0 || userPetInfo == null)
    		return;

    	long cur = System.currentTimeMillis();
    	if(cur - lastHungryTime > feedDelayMillis)
    		userPetInfo.updateFeedTime(cur);
    	lastHungryTime = 0;
    }

    public void setUserPetInfo(UserPetInfo ppi) {
        // Persisted states are reloaded right away, so a new pet replaces the old pet's state map.
        userPetInfo = ppi;

        loadPetState();
    }

    public UserPetInfo getUserPetInfo() {
        return userPetInfo;
    }

    public void showInDateView(boolean show) {
    	inDateShowing = show;
    	if(show) {
    		showInDateBalloon();
    	}
    	else {
	    	if(inDateBalloon != null)
	    		inDateBalloon.hide();
    	}
    }

    /**
     * Creates the balloon only once, and only after the resource and state are ready.
     * onObjResourceResult calls this again, so an early request is still met.
     */
    protected void showInDateBalloon() {
    	if(inDateShowing == false || objResource == null || stateInitialized == false)
    		return;

		if(inDateBalloon == null) {
			inDateBalloon = new RemainTimeBalloon(getContext(), desktopMode, this, getUserPetInfo(), isMyPet());
			inDateBalloon.show(getBGWidth(), getBGHeight());
		}

    }

    @Override
    public void onObjResourceResult(ObjResource objResource) {
        super.onObjResourceResult(objResource);
        showInDateBalloon();

    	// What follows shows a pending heart again after a reload, and only when this control is
    	// attached to a parent and has no heart balloon yet.
    	if(canReceiveHeart == false)
    		return;
    	
        if(userPetInfo == null || heartBalloon != null || getParent() == null)
            return;

        AddHeartInfo info = heartInfoCache.get(userPetInfo.getObjId());
        if(info == null)
            return;
        // The entry is removed before its expiry is checked, so an expired heart is dropped
        // without being shown.
        heartInfoCache.remove(userPetInfo.getObjId());
        if(SystemClock.elapsedRealtime() >= info.getExpireTime())
            return;
        
        heartBalloon = new HeartBounce(getContext(), desktopMode, this);
        // Passes the cached expire time and a showing time of 0, whereas addHeart passes a showing
        // time and an expire time of 0.
        heartBalloon.setHeartCount(info.getType(), info.getHeart(), objId, userPetInfo.getObjId(), 0, info.getExpireTime(), userPetInfo.getFriendUid());
        heartBalloon.show(getBGWidth(), getBGHeight());

    }

    void hideSpeechBalloon() {
        if (speechBalloon != null) {
            speechBalloon.hide();
            speechBalloon = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Event 24 is observed only in desktop mode. It is unregistered on detach under the same
        // condition, so registrations stay balanced.
        if(desktopMode)
            EventDispatcher.getInstance().registerObserver(24, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(desktopMode)
            EventDispatcher.getInstance().unregisterObserver(24, this);
    }

    @Override
    public void onEventDispatched(int evtType, Object param) {
        switch(evtType) {
            case 24:
                // Moves the view back to its current target point.
                updateViewPosition(targetPoint.x, targetPoint.y, true);
                break;
            default:
                super.onEventDispatched(evtType, param);
                break;
        }
    }

    @Override
    protected void onShown() {
        // The tap, drop, pick, petting and init sounds play only outside desktop mode.
        if(desktopMode == false)
            SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0L);
    }

    @Override
    protected void onHidden() {
        if(desktopMode == false)
            SoundManager.getInstance().playSound(null, "[pet_drop.ogg]", 0L);
    }

    @Override
    protected void onSingleTap() {
        if(hiddenImage)
            return;
        // While an exclamation is showing, taps and petting open its popup instead of the normal
        // handling.
        if(exclamationBalloon != null) {
            exclamationBalloon.showPopup();
            return;
        }
        super.onSingleTap();
    }

    @Override
    protected void onDoubleTap() {
        if(hiddenImage)
            return;
        if(exclamationBalloon != null) {
            exclamationBalloon.showPopup();
            return;
        }
        super.onDoubleTap();
    }

    @Override
    protected void onPettingStart() {
        if(hiddenImage)
            return;
        if(exclamationBalloon != null) {
            exclamationBalloon.showPopup();
            return;
        }

        super.onPettingStart();

        // Petting restarts the PlayPet exclamation.
        ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.PlayPet);
    }

    @Override
    protected void onResize() {
        if(desktopMode == false)
            SoundManager.getInstance().playSound(null, "[pet_pick.ogg]", 0L);
    }

    @Override
    protected void onPrepare() {
        if(desktopMode == false) {
            SoundManager.getInstance().playSound(null, "[pet_petting.ogg]", 0L);
        }
    }

    @Override
    protected void onInit() {
    	if(desktopMode == false) {
            SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0L);
        }
    }

    @Override
    public String decodeBalloonTag(String tag) {
        // pet_name prefers the user's name for the pet and falls back to the name in the
        // resource's info.
        if(tag.equals("pet_name")) {
            UserInfoBase info = getUserPetInfo();
            if(info != null)
                return info.getName();

            ObjInfo objInfo = objResource.getObjInfo();
            return objInfo != null ? objInfo.getName() : null;
        }
        else if(tag.equals("nickname")) {
            return MyProfile.getProfile().getNickname(false);
        }
        else if(tag.equals("pet_date")) {
        	UserPetInfo info = getUserPetInfo();
        	if(info == null)
        		return null;
        	return StringHelper.getCommaNumber(info.getDay());
        }
        else if(tag.equals("pet_type")) {
            // Assumes the resource's info is a PetInfo.
            PetInfo pinfo = (PetInfo) objResource.getObjInfo();
            return pinfo.getName();
        }

        return super.decodeBalloonTag(tag);
    }

    public void setBlockPetBalloon(boolean blocked) {
        // Blocking reuses the notificationShowing flag, which the exclamation logic also sets and
        // clears.
        notificationShowing = blocked;
    }

    public boolean isShowingExclamation() {
        return exclamationBalloon != null;
    }

    public void showExclamation(ExclamationData eData) {
        if(Logger.canLog)
                Logger.writeLog(Logger.TAG_DECO, "showExclamation : " + eData.toString());
        if(exclamationBalloon != null)
            exclamationBalloon.dismiss(true);
        SpeechSessionManager.getInstance().stopSession(this, false);

        // 기존 말풍선 제거
        while(decoViews.size() > 0) {
            DecoView decoView = decoViews.get(0);
            decoView.hide();
        }
        notificationShowing = true;
        exclamationBalloon = new ExclamationBalloon(getContext(), desktopMode, this, eData, objId);
        exclamationBalloon.show(getBGWidth(), getBGHeight());

        playNewScenarioByEvent("exclamation", true);
    }

    /**
     * Unlike showExclamation, this keeps an existing balloon and returns without replacing it.
     */
    public void showInteractiveBalloon(InteractiveLog log) {
    	if(exclamationBalloon != null) {
    		if(Logger.canLog)
    			Logger.writeLog(Logger.TAG_DECO, "Already have interactive balloon");
    		return;
    	}
        if(Logger.canLog)
                Logger.writeLog(Logger.TAG_DECO, "showInteractiveBalloon : " + log.toString());
        SpeechSessionManager.getInstance().stopSession(this, false);

        while(decoViews.size() > 0) {
            DecoView decoView = decoViews.get(0);
            decoView.hide();
        }
        notificationShowing = true;
        exclamationBalloon = new ExclamationBalloon(getContext(), desktopMode, this, log);
        exclamationBalloon.show(getBGWidth(), getBGHeight());

        playNewScenarioByEvent("exclamation", true);
    }

    public boolean hasExclamationRes() {
    	// Only object id "1021" reports having no exclamation resources.
    	return "1021".equals(objId) == false;
    }
    
    public boolean hasSpecialNotiViews() {
    	if(exclamationBalloon != null)
    		return true;

        if(balloonView == null)
            return false;

        // The gift is checked through balloonView here, not through the giftBalloon field.
        return balloonView instanceof GiftBalloon;
	}

	@Override
    public void notifyRemoveDecoView(DecoView decoView) {
        super.notifyRemoveDecoView(decoView);
        // Clears whichever field refers to the removed view, so that later checks against null see
        // that it is gone.
        if(exclamationBalloon == decoView) {
            exclamationBalloon = null;
            notificationShowing = false;
        }
        else if(speechBalloon == decoView) {
            speechBalloon = null;
        }
        else if(decoView == inDateBalloon) {
        	inDateBalloon = null;
        }
        else if(heartBalloon == decoView) {
            // Records the heart as received, with the current time and the cool time for this
            // pet's grade, and saves it so the cool time survives a restart. heartBalloon is read
            // before it is set to null.
            heartInfoCache.remove(userPetInfo.getObjId());
            String type = heartBalloon.getHeartInfo().getType();
            HeartTable table = RawDataCache.getInstance().getHeartTable(type);
            int gradeIdx = RawDataCache.getInstance().getPetGradeIndex(objId);
            
            userPetInfo.setHeartReceived(heartBalloon.getHeartInfo().getType(), System.currentTimeMillis(), table.getCoolTime(gradeIdx));

            heartBalloon = null;
            savePetState();
        }
        else if(decoView == giftBalloon) {
            giftBalloon = null;
        }
    }

    @Override
    public void notifyAddDecoView(DecoView decoView) {
        super.notifyAddDecoView(decoView);

        // Copies the balloon's expire time into its AddHeartInfo and caches it, so
        // onObjResourceResult can show the same heart again after a reload.
        if(decoView == heartBalloon) {
            AddHeartInfo ahi = heartBalloon.getHeartInfo();
            ahi.setExprieTime(heartBalloon.getExpireTime());
            heartInfoCache.put(userPetInfo.getObjId(), ahi);
        }
    }

    @Override
    public void hideSpeechUI() {
        // The speech start, play and hide UI works only in desktop mode. The error UI shows in
        // either mode unless playback has stopped.
        if(desktopMode == false)
            return;
        hideSpeechBalloon();
    }

    @Override
    public void showSpeechStartUI() {
        if(desktopMode == false)
            return;
        // An existing SpeechOnDecoView is kept rather than created again.
        if(speechBalloon != null && speechBalloon instanceof SpeechOnDecoView)
            return;
        hideSpeechBalloon();

        speechBalloon = SpeechOnDecoView.getInstance(getContext(), desktopMode, this);
        speechBalloon.show(getBGWidth(), getBGHeight());
    }

    @Override
    public void showSpeechErrorUI() {
        if(playStopped)
            return;

        hideSpeechBalloon();
        speechBalloon = new ErrorDecoView(getContext(), desktopMode, this);
        speechBalloon.show(getBGWidth(), getBGHeight());
    }

    @Override
    public void showSpeechPlayUI() {
        if(desktopMode == false)
            return;
        hideSpeechBalloon();

        speechBalloon = new SpeechPlayDecoView(getContext(), desktopMode, this);
        speechBalloon.show(getBGWidth(), getBGHeight());
    }

    boolean canShowGiftBalloon() {
    	// A gift is ruled out if another GiftBalloon exists, if one was already given on the
    	// current server day, or if the device is offline.
    	if(GiftBalloon.hasInstance())
    		return false;

    	if(DateTimeUtils.isSameDay(MyProfile.getProfile().getLastSmallGiftDate(), ServerTimeUtil.getCurrentServerTime()))
			return false;
    	
    	int t1 = PetUtils.getRandomInt(1000);
		float rate = RawDataCache.getInstance().getHeartRewardRate();
		// Chance is per mille: a rate of 2.0 gives t2 = 20 (2%). An owner of one pet gets 100, and
		// one of two pets gets 50. The compound *= truncates, so 15 × 2.5 gives 37.
		int t2 = (int) (rate * 10);
		
		// 내 펫이 1~2마리일 땐 확률을 올린다
		if(MyProfile.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId()) != null) {
			int cnt = MyProfile.getPets().getMyPetInfos().length;
			switch(cnt) {
			case 1:
				t2 *= 5;
				break;
			case 2:
				t2 *= 2.5;
				break;
			}
		}
		if(t1 >= t2)
			return false;
		
		if(NetworkUtils.isInternetConnected(getContext()) == false)
			return false;
		
		return true;
	}

	public void addHeart(String type) {
		// Gives hearts only when no heart, gift or exclamation balloon is showing. It then passes
		// the rate roll, the daily info check, the cool-time check and the daily cap in that
		// order.
		if(canReceiveHeart == false)
			return;
		
        if(userPetInfo == null || heartBalloon != null || giftBalloon != null || exclamationBalloon != null)
            return;

		HeartTable table = RawDataCache.getInstance().getHeartTable(type);
		if(table == null) {
			if(Logger.canLog)
				Logger.writeLog(Logger.TAG_HEART, String.format("No Heart Table!! : %s", type));					
			return;
		}
		
		int gradeIdx = RawDataCache.getInstance().getPetGradeIndex(objId);
        float probability = table.getRate(gradeIdx);
        int addHeart = table.getHeartCount(gradeIdx);
        int randomInt = PetUtils.getRandomInt(100);
        long showingTime = table.getDuration(gradeIdx);
        // The rate works as a percent threshold: with a rate of 30, a draw of 30 passes and 31
        // fails. A table heart count of 0 never gives hearts.
        if(addHeart == 0 || randomInt > probability) {
            return;
        }
        
        TodayHeartInfo info = HeartManager.getInstance().getTodayHeartInfo(userPetInfo.getObjId(), type);
        if(info == null) {
        	if(Logger.canLog)
                Logger.writeLog(Logger.TAG_HEART, String.format("No Today Heart Info"));
        	return;
        }
        
        long coolTime = table.getCoolTime(gradeIdx);        
        int cnt = info.getTodayHeart();
        // Hearts already showing for this type count against today's cap.
        int duplicated = HeartBounce.getShowingHeart(type);
        long curTime = System.currentTimeMillis();
        
        if(userPetInfo.canReceiveHeart(type, coolTime, curTime) == false) {
            return;
        }
        
        int maxHeart = table.getMaxHeart(gradeIdx);
        if(Logger.canLog)
        	Logger.writeLog(Logger.TAG_HEART, String.format("Today Heart Count : %d / %d", cnt, maxHeart));
        
        // A maxHeart of -1 means no cap. With a cap of 10, 7 hearts today, 1 showing and 3 to add,
        // the total 11 is over 10, so 10 - 7 - 1 = 2 are given. With 9 today, 0 are left, so it
        // returns.
        if(maxHeart != -1) {
        	int nextCnt = cnt + addHeart + duplicated;
        	if(nextCnt > maxHeart) {
        		addHeart = maxHeart - cnt - duplicated;
        	}
        	if(addHeart <= 0) {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_HEART, String.format("Max Reached!!"));
                                    		
    			return;
    		}
        }
        
        if("adopt".equals(type)) {
        	userPetInfo.setNewAdopted(false);
        }
        
        // Any current balloon is hidden first. A gift, when allowed, replaces the heart for this
        // trigger.
        hideBalloon(null, false);
        // 오늘 재화 선물 할 수 있는 지 검사 필요. 조건 만족 시만 GiftBalloon을 띄운다.
        if(canShowGiftBalloon()) {
        	giftBalloon = new GiftBalloon(getContext(), desktopMode, this, userPetInfo);
			giftBalloon.show(getBGWidth(), getBGHeight());
        }
        else {
	        heartBalloon = new HeartBounce(getContext(), desktopMode, this);
	        // The expire time is 0 here. notifyAddDecoView later reads the real one from the
	        // balloon.
	        heartBalloon.setHeartCount(type, addHeart, objId, userPetInfo.getObjId(), showingTime, 0, userPetInfo.getFriendUid());
	        heartBalloon.show(getBGWidth(), getBGHeight());
        }
	}

	@Override
	public void setObjPersistentState(String stateName, boolean value) {
		super.setObjPersistentState(stateName, value);
		// Each persistent state change is written to disk immediately.
		savePetState();
	}

    @Override
    protected Boolean getHashedState(int hashedName) {
		if(hashedName == PetUtils.STATE_HASH_HUNGRY) {
			if(userPetInfo == null)
				return false;
			
			long t = ServerTimeUtil.getCurrentServerTime();
			// Hungry means more than 21,600,000 ms (6 hours) of server time since the last feed.
			// Other hashes try the superclass first, then the time-based states.
			return (t - userPetInfo.getLastFeedTime() > 21600000L);
		}
		
		Boolean ret = super.getHashedState(hashedName);
		if(ret != null)
			return ret;
		
		return TimeStateManager.getInstance().checkRealtimeState(hashedName);
	}

	protected Boolean canFlyCache;
	public boolean canFly() {		
		if(canFlyCache == null) {
			// Computed once, on the first call, from four fixed object ids, so objId is expected
			// not to change afterwards.
			canFlyCache = "1014".equals(objId) || "1021".equals(objId) || "1023".equals(objId) || "1024".equals(objId);
		}
		return canFlyCache;
	}

	@Override
	protected void startScenario(Scenario scenario, boolean isUserAction, ObjControl user) {
		// With scenario history on, each start is sent as event 37, with the scenario, the time
		// and the pet info when a resource exists.
		if(PetUtils.IS_SCENARIO_HISTORY_ON && scenario != null) {
			HistoryItem item = new HistoryItem();
			item.scenario = scenario;
			item.time = System.currentTimeMillis();
			item.petInfo = objResource == null ? null : (PetInfo) objResource.objInfo;
			EventDispatcher.getInstance().dispatchEvent(37, item);
		}

        // The balloon lock is released and then taken again only outside desktop mode or for user
        // actions.
        releaseBalloonLock();
		if(desktopMode == false || isUserAction == true)
			acquireBalloonLock(true);
		
    	// A scenario whose name starts with "hungry" opens a feeding period. Any other scenario,
    	// or null, closes it through updateFeedTime.
    	if(scenario != null && scenario.getName().startsWith("hungry")) {
    		lastHungryTime = System.currentTimeMillis();
    	}
    	else
    		updateFeedTime();

		super.startScenario(scenario, isUserAction, user);
	}
	
	@Override
	public void clearAll(boolean toFront) {
		// Closes any pending feeding period and clears the current scenario's states, passing how
		// long it ran, before the superclass clears the rest.
		updateFeedTime();
		if(currentScenario != null)
			clearScenarioStates(currentScenario, System.currentTimeMillis() - scenarioStartTime);
		super.clearAll(toFront);
		inDateBalloon = null;
		
		// The heart cache entry is not removed here. A heart still within its expire time can
		// therefore be shown again by onObjResourceResult.
		if(heartBalloon != null) {
			heartBalloon = null;
			savePetState();
		}
        if(giftBalloon != null) {
            giftBalloon = null;
        }
		
		hideSpeechBalloon();
	}

    public void clearAllSpecialNotiViews() {
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_DECO, "clearAllSpecialNotiViews : " + objId);
        if(exclamationBalloon != null) {
            exclamationBalloon.hide();
        }
        clearDailyGiftBalloon();
    }

    public void clearDailyGiftBalloon() {
        // Acts only when balloonView is a GiftBalloon, and also resets notificationShowing.
        if(balloonView == null)
            return;
        if(balloonView instanceof GiftBalloon == false)
            return;
        balloonView.hide();
        notificationShowing = false;
        balloonView = null;
    }

	public float getLastFenceRY() {
		return lastFenceRY;
	}

    /**
     * Builds a one-line debug string such as "id:…-name:…-uid:…-pos:120,300-…-state:fence|chick",
     * with the states joined by "|".
     */
    public String getSnapshot() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:");
        builder.append(objId);
        if(userPetInfo != null) {
            builder.append("-name:");
            builder.append(userPetInfo.getName());
            builder.append("-uid:");
            builder.append(userPetInfo.getObjId());
        }
        builder.append("-pos:");
        builder.append(objPosition.x);
        builder.append(',');
        builder.append(objPosition.y);
        if(currentScenario != null) {
            builder.append("-ScAction:");
            builder.append(currentScenario.getScenarioId());
        }
        if(currentAction != null) {
            builder.append("-Act:");
            builder.append(currentAction.getActionId());
            builder.append(".");
            builder.append(currentAction.getName());
        }
        builder.append("-viewScale:"); builder.append(viewScale);
        builder.append("-viewAlpha:"); builder.append(viewAlpha);
        builder.append("-actScaleX:"); builder.append(scaleX);
        builder.append("-actScaleY:"); builder.append(scaleY);
        builder.append("-distScale:"); builder.append(distanceScale);
        Iterator<String> it = states.keySet().iterator();
        String state = "";
        while(it.hasNext()) {
            if(state.length() == 0)
                state = it.next();
            else
                state += "|" + it.next();
        }
        builder.append("-state:"); builder.append(state);
        return builder.toString();
    }

	public boolean hasExclamation(boolean hasInteraction) {
		if(exclamationBalloon == null)
			return false;

        // True only when a balloon exists and its interactive flag equals the argument.
        return hasInteraction == exclamationBalloon.isInteractive();
	}

	@Override
	public void normalizeRecognizedTexts(String[] texts) {
		// Every text is lowercased in place, even when there is no pet.
		for(int i=0; i<texts.length; i++) {
			texts[i] = texts[i].toLowerCase();
		}
		if(userPetInfo == null)
			return;
		String petName = PetUtils.formalizePetName(userPetInfo.getName()).toLowerCase();
		if(petName.length() <= 0)
			return;
		
		// Only the first text that starts with the pet name is changed. Within it, replace swaps
		// every occurrence: for a pet named Coco, "coco sit" becomes "[PET_NAME] sit".
		for(int i=0; i<texts.length; i++) {
			if(texts[i].startsWith(petName)) {
				texts[i] = texts[i].replace(petName, "[PET_NAME]");
				break;
			}
		}
	}
	
}
