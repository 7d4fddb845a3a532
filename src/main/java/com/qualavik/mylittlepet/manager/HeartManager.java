/*
 * Queues heart grants on the device, stores them in a bundle file and sends them to the server in
 * batches, while also keeping a daily heart tally for each pet and heart type. addHeart records a
 * grant and, when asked, saves the queue and calls syncCount, which waits on a DelayedCommand
 * before sendPendingHearts posts every queued entry. The reply comes back in onCommandCompleted:
 * on success the sent entries are dropped and another sync is queued, and on failure
 * scheduleSyncRetry sets a backoff alarm. pendingHearts, syncRequest, syncTimer and the retry
 * counters are shared by these paths, and init must run first to reset them and reload both files.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.TodayHeartInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.FileUtils;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

public class HeartManager implements Command.CommandListener {
	/**
	 * Created on the first getInstance call and then reused.
	 */
	static HeartManager instance;

	public static HeartManager getInstance() {
		if (instance == null) {
			instance = new HeartManager();
		}
		return instance;
	}

	/**
	 * Retry delays start at one minute, double with each failure and are capped at one hour.
	 */
	final long baseRetryDelay = 60 * 1000;
	final long maxRetryDelay = 60 * 60 * 1000;
	
	/**
	 * The order is significant: count q in a slash-separated "heartCnt" string is stored under
	 * heartTypes[q], so reordering moves counts to other types.
	 */
	final String[] heartTypes = new String[] {"lock", "emotion", "tap", "drop", "pet", "voice", "toy1", "toy2", "toy3", "deco1", "deco2", "feed", "adopt", "hello", "first"};
	final int heartTypeCount = heartTypes.length;
	
	/**
	 * Hearts not yet confirmed by the server, oldest first. Entries leave on a successful sync or
	 * when the server's heartTime covers their time.
	 */
	ArrayList<AddHeartInfo> pendingHearts;
	/**
	 * Keyed by petUid + "_" + heartType.
	 */
	HashMap<String, TodayHeartInfo> todayHeartInfos;
	
	long retryDelay;
	int retryCount;
	
	/**
	 * Raised locally by increaseCurrentHeartTime, overwritten by the server's "myTime", raised to
	 * the server's "heartTime", and stored in the same file as the pending hearts.
	 */
	long myHeartTime;
	/**
	 * Non-null while a SetHeart request is running; syncCount starts nothing else until
	 * onCommandCompleted clears it.
	 */
	ApiRequest syncRequest;
	DelayedCommand syncTimer;
	/**
	 * When true, onCommandCompleted treats every reply as a failure, which sends it down the retry
	 * path.
	 */
	boolean networkTesting;
	
	String getAddHeartInfoPath(Context context) {
		return context.getFilesDir() + "/AddHeartInfos.dat";
	}
	
	public HeartManager() {
		pendingHearts = new ArrayList<AddHeartInfo>();
		todayHeartInfos = new HashMap<String, TodayHeartInfo>();
	}
	
	/**
	 * The daily tally is raised at once, before the server confirms. With startSync false the
	 * heart stays in memory only, until some later savePendingHearts call writes it. Event 48 is
	 * dispatched either way.
	 */
	public void addHeart(AddHeartInfo heartInfo, boolean startSync) {
		pendingHearts.add(heartInfo);
		TodayHeartInfo todayHeartInfo = getTodayHeartInfo(heartInfo.getTargetUid(), heartInfo.getType());
		if (todayHeartInfo != null) {
			todayHeartInfo.addTodayCount(heartInfo.getHeart());
		}
		if (startSync) {
			savePendingHearts();
			syncCount(false);
		}
		
		EventDispatcher.getInstance().dispatchEvent(48, heartInfo);
		
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_HEART, "Heart Added : " + heartInfo.toString());
		}
	}
	
	String getTodayHeartInfoPath(Context context) {
		return context.getFilesDir() + "/TDHeartInfo.dat";
	}

	/**
	 * Posts the whole queue in one request, as indexed fields heart[i], type[i], targetId[i],
	 * targetUid[i] and time[i], together with the profile's current heart total.
	 */
	void sendPendingHearts() {
		if (pendingHearts.size() == 0) return;
		if (ApiRequest.isNeedAppUpdate()) return;

		syncRequest = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("SetHeart"));
		syncRequest.addPostBodyVariable("total", "" + MyProfile.getProfile().getHeart());
		MyProfile.getInstance().addUserDataSerial(syncRequest, 191, false);
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_HEART, "Sync Heart");
		}
		// The request carries its own list of what it sent, so onCommandCompleted removes exactly
		// those entries and keeps hearts added while the request was running.
		ArrayList<AddHeartInfo> sendingHearts = new ArrayList<AddHeartInfo>();
		int cnt = pendingHearts.size();
		for (int i = 0; i < cnt; ++i) {
			AddHeartInfo info = pendingHearts.get(i);
			syncRequest.addPostBodyVariable("heart[" + i + "]", "" + info.getHeart());
			syncRequest.addPostBodyVariable("type[" + i + "]", info.getType());
			syncRequest.addPostBodyVariable("targetId[" + i + "]", info.getTargetId());
			syncRequest.addPostBodyVariable("targetUid[" + i + "]", info.getTargetUid());
			syncRequest.addPostBodyVariable("time[" + i + "]", "" + info.getTime());
			
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_HEART, "Send Heart : " + info.toString());
			}

			sendingHearts.add(info);
		}

		syncRequest.setOnCommandResult(this);
		syncRequest.setData(sendingHearts);
		try {
			syncRequest.execute();
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Rewrites the whole queue plus myHeartTime under the keys that init reads back.
	 */
	void savePendingHearts() {
		Context context = AppState.getInstance().getContext();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("pendingInfo", pendingHearts.toArray(new AddHeartInfo[0]));
		bundle.putLong("myHeartTime", myHeartTime);

		FileUtils.saveBundleToFile(bundle, getAddHeartInfoPath(context));

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_HEART, "Save Heart Time : " + myHeartTime);
			for (AddHeartInfo data : pendingHearts) {
				Logger.writeLog(Logger.TAG_HEART, "Save Heart Info : " + data.toString());
			}
		}
	}
	
	void saveTodayHearts() {
		Context context = AppState.getInstance().getContext();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("todayHeartInfo", todayHeartInfos.values().toArray(new TodayHeartInfo[0]));

		FileUtils.saveBundleToFile(bundle, getTodayHeartInfoPath(context));
	}
	
	/**
	 * The alarm uses the delay as it was before this failure, so the first failure waits 1 minute.
	 * The stored delay then becomes base × 2^retryCount: 2, 4, 8, 16, 32 minutes, and at the sixth
	 * failure 64 minutes, which is capped to 60.
	 */
	void scheduleSyncRetry() {
		long reservedTime = System.currentTimeMillis() + retryDelay;
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_HEART, "Sync Reserved Time : " + DateTimeUtils.getDateTimeString(reservedTime));
		}

		++retryCount;
		retryDelay = (int)(baseRetryDelay * Math.pow(2, retryCount));
		if (retryDelay > maxRetryDelay) {
			retryDelay = maxRetryDelay;
		}
		// While the endpoint is under maintenance, this alarm waits two hours instead. The next
		// failure recomputes the delay from retryCount.
		if (ApiRequest.isMaintenanceAPI(PetUtils.getAPIUrl("SetHeart"))) {
			retryDelay = 120 * 60 * 1000;
			reservedTime = System.currentTimeMillis() + retryDelay;
		}
        
		Context context = AppState.getInstance().getContext();
    	Intent intent = new Intent();
    	intent.setAction("com.qualavik.mylittlepet.ALARM");
    	intent.putExtra("cmd", "syncHeart");
        // A fixed request code with FLAG_UPDATE_CURRENT gives back the same PendingIntent, so each
        // set replaces the previous retry alarm. RTC alarms do not wake the device.
        PendingIntent pi = PendingIntent.getBroadcast(context, 16, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, reservedTime, pi);
	}
	
	/**
	 * Sums the hearts still waiting for confirmation; returns 0 when the queue is empty.
	 */
	public int getPendingHeartCount() {
		int ret = 0;
		for (AddHeartInfo info : pendingHearts) {
			ret += info.getHeart();
		}
		return ret;
	}
	
	/**
	 * On a first lookup this creates a zero entry stamped with the server time and keeps it, so it
	 * never returns null. The new entry reaches the file only on a later saveTodayHearts.
	 */
	public TodayHeartInfo getTodayHeartInfo(String petUid, String heartType) {
		String key = petUid + "_" + heartType;
		TodayHeartInfo info = todayHeartInfos.get(key);
		if (info == null) {
			info = new TodayHeartInfo(petUid, heartType, 0, ServerTimeUtil.getCurrentServerTime());
			todayHeartInfos.put(key, info);
		}
		
		return info;
	}
	
	public long increaseCurrentHeartTime() {
		return ++myHeartTime;
	}

	/**
	 * Read errors are swallowed, so entries loaded before a failure are kept. The final syncCount
	 * sends any reloaded hearts after the usual delay.
	 */
	public void init() {
		pendingHearts.clear();
		todayHeartInfos.clear();
		retryDelay = baseRetryDelay;
		myHeartTime = 0;
		retryCount = 0;
		
		// 이전 반납한 하트를 read한다.
		Context context = AppState.getInstance().getContext();
		Bundle bundle = FileUtils.readBundleFromFile(AddHeartInfo.class.getClassLoader(), getAddHeartInfoPath(context));
		if (bundle != null) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("pendingInfo");
				if (infos != null) {
					for (Parcelable p : infos) {
						pendingHearts.add((AddHeartInfo)p);
						if (Logger.canLog) {
							Logger.writeLog(Logger.TAG_HEART, "Loaded Heart : " + p.toString());
						}
					}
				}
				myHeartTime = bundle.getLong("myHeartTime", 0);
			}
			catch (Throwable t) {
			}
		}
		
		bundle = FileUtils.readBundleFromFile(TodayHeartInfo.class.getClassLoader(), getTodayHeartInfoPath(context));
		if (bundle != null) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("todayHeartInfo");
				if (infos != null) {
					int cnt = infos.length;
					for (int i = 0; i < cnt; ++i) {
						TodayHeartInfo info = (TodayHeartInfo)infos[i];
						todayHeartInfos.put(info.getPetUid() + "_" + info.getHeartType(), info);
					}
				}
			}
			catch (Throwable t) {
			}
		}
		syncCount(false);
	}
	
	/**
	 * The request and timer are cancelled before the files, and the copies of their paths ending
	 * in "_", are deleted. init then reloads from disk, finds nothing, and leaves the manager
	 * empty.
	 */
	public void logout() {
		if (syncRequest != null) {
			syncRequest.cancel();
			syncRequest = null;
		}

		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}

		Context context = AppState.getInstance().getContext();
		String path = getAddHeartInfoPath(context);
		FileUtils.deleteFile(path);
		FileUtils.deleteFile(path + "_");
		
		path = getTodayHeartInfoPath(context);
		FileUtils.deleteFile(path);
		FileUtils.deleteFile(path + "_");
		
		init();
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Cleared first, so the syncCount call at the end of the success path is not blocked by
		// this finished request.
		syncRequest = null;

		ApiRequest request = (ApiRequest)command;
		JSONObject jsonBody = request.getBody();
		// Success needs test mode off, error code 0 and a JSON body; anything else counts as a
		// failure.
		if (networkTesting == false && command.getErrorCode() == 0 && jsonBody != null) {
			JSONObject response = ((ApiRequest)command).getBody();
			long oldHeart = MyProfile.getProfile().getHeart();
			// If the reply has no "myHeart", the current profile value is kept.
			long newHeart = JsonUtil.getJsonLong(response, "myHeart", MyProfile.getProfile().getHeart());

	        retryCount = 0;	// 통신에 성공했으면 재접속 카운트를 초기화 한다.
			
			retryDelay = baseRetryDelay;
			@SuppressWarnings("unchecked")
			ArrayList<AddHeartInfo> removeList = (ArrayList<AddHeartInfo>)request.getData();
			for (AddHeartInfo info : removeList) {
				pendingHearts.remove(info);
			}
			
			MyProfile.getProfile().updateHeart(newHeart);
			// A missing "myTime" leaves myHeartTime unchanged.
			myHeartTime = JsonUtil.getJsonLong(jsonBody, "myTime", myHeartTime);
			
			MyProfile.getInstance().setLoginData(response, false);
			
			savePendingHearts();
			long newHeart2 = MyProfile.getProfile().getHeart();
			
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_HEART, "Sync Succeeded - OldCount : " + oldHeart + ", New Count : " + newHeart2);
			}
			
			// Queues another sync in case hearts were added while this request was running; it
			// returns at once if the queue is empty.
			syncCount(false);
		}
		else {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_HEART, "Sync Failed");
			}
			
			// The queue is left as it is, so the retry resends the same hearts along with any new
			// ones.
			scheduleSyncRetry();
		}
	}
	
	public void setNetworkTesting(boolean testing) {
		networkTesting = testing;
		Toast.makeText(AppState.getInstance().getContext(), "Heart Test : " + (networkTesting ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Calling again while waiting cancels the timer and starts a new one, so a burst of calls ends
	 * in one send after the interval from the last call. immediate sends at once.
	 */
	public void syncCount(boolean immediate) {
		if (syncRequest != null || pendingHearts.size() == 0)
			return;
		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}
		
		if (immediate) {
			sendPendingHearts();
		}
		else {
			syncTimer = new DelayedCommand(RawDataCache.getInstance().getHeartReqInterval());
			syncTimer.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					syncTimer = null;
					sendPendingHearts();
				}
			});
			syncTimer.execute();
		}
	}
	
	/**
	 * For each pet in "pets", the slash-separated "heartCnt" is split and count q is stored under
	 * heartTypes[q]. For example, "3/0/1" sets lock=3, emotion=0 and tap=1, and leaves the other
	 * types untouched. Counts past the fifteenth are ignored. "lastModDate" is converted from
	 * seconds to milliseconds.
	 */
	public void updateBestFriendTodayHeartInfo(JSONObject friendHeartData, boolean save) {
		JSONArray infos = JsonUtil.getJsonArray(friendHeartData, "pets");
		int cnt = infos.length();
		for (int i = 0; i < cnt; ++i) {
			JSONObject info = JsonUtil.getJsonObject(infos, i);
			
			String petUid = JsonUtil.getJsonString(info, "petUid");
			String heartCntS = JsonUtil.getJsonString(info, "heartCnt");
			// A missing count string becomes fifteen zeros, "0/0/…/0", one for each type.
			if (StringHelper.isEmpty(heartCntS)) {
				heartCntS = "0";
				for (int q = 0; q < heartTypeCount - 1; ++q) {
					heartCntS += "/0";
				}
			}
			String[] heartCounts = heartCntS.split("\\/");
			int heartCountsCount = heartCounts.length;
			long lastModDate = JsonUtil.getJsonLong(info, "lastModDate", 0) * 1000;
			
			for (int q = 0; q < heartCountsCount && q < heartTypeCount; ++q) {
				String heartType = heartTypes[q];
				int heartCount = Integer.valueOf(heartCounts[q]); 
				
				TodayHeartInfo heartInfo = new TodayHeartInfo(petUid, heartType, heartCount, lastModDate);
				// Replaces any tally for this key, including ones raised locally by addHeart.
				todayHeartInfos.put(petUid + "_" + heartType, heartInfo);
			}
		}
		
		if (save) {
			saveTodayHearts();
		}
	}
	
	public void updateHeartTimeInfo(JSONObject body) {
		// heartTime 값을 pending 목록 안의 heart들의 time과 비교해서 처리여부 결정한다.
		// heartTime 값과 pending 목록안의 hearttime비교해서 이전건은 삭제고 이후 건은 처리.

		long heartTime = JsonUtil.getJsonLong(body, "heartTime", 0);
		
		boolean changed = false;
		// 거꾸로 post해 온 내용안에 더 최신의 결과가 있는지 검토한다.
		int cnt = pendingHearts.size();
		// Walking backwards means a removal does not shift indices still to be visited. For
		// example, pending times 5, 6, 7 with heartTime 6 leave only 7.
		for (int i = (cnt - 1); i >= 0; --i) {
			AddHeartInfo info = pendingHearts.get(i);
			if (info.getTime() <= heartTime) {
				pendingHearts.remove(i);
				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_HEART, "Ignore already applied heart : " + info.toString());
				}
				changed = true;
			}
		}
		
		// myHeartTime is raised to heartTime when the server is ahead and never moves back.
		// The file is only rewritten when something was removed or the server is ahead.
		if (changed || myHeartTime < heartTime) {
			myHeartTime = Math.max(myHeartTime, heartTime);
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_HEART, "New Heart Time : " + heartTime);
			}
			savePendingHearts();
		}
	}
	
	/**
	 * Uses the same parsing as updateBestFriendTodayHeartInfo but reads a bare array and always
	 * saves.
	 */
	public void updatePetHeartInfo(JSONArray friendHeartInfos) {
		int cnt = friendHeartInfos.length();
		for (int i = 0; i < cnt; ++i) {
			JSONObject friendInfo = JsonUtil.getJsonObject(friendHeartInfos, i);
			String petUid = JsonUtil.getJsonString(friendInfo, "petUid");
			String heartCnt = JsonUtil.getJsonString(friendInfo, "heartCnt");
			if (StringHelper.isEmpty(heartCnt)) {
				heartCnt = "0";
				for (int q = 0; q < heartTypeCount - 1; ++q) {
					heartCnt += "/0";
				}
			}
			
			String[] heartCounts = heartCnt.split("\\/");
			int heartCountsCount = heartCounts.length;
			long lastModDate = JsonUtil.getJsonLong(friendInfo, "lastModDate", 0) * 1000;
			
			for (int q = 0; q < heartCountsCount && q < heartTypeCount; ++q) {
				String heartType = heartTypes[q];
				int heartCount = Integer.valueOf(heartCounts[q]); 
				
				TodayHeartInfo heartInfo = new TodayHeartInfo(petUid, heartType, heartCount, lastModDate);
				todayHeartInfos.put(petUid + "_" + heartType, heartInfo);
			}
		}
		
		saveTodayHearts();
	}
}
