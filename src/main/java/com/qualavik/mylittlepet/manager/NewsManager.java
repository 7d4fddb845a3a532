/*
 * Serves short news texts grouped by type, drawn from server-fetched JSON that is saved to a file
 * and from a static raw JSON resource whose lists take precedence. init restores the saved data
 * and loads the static data; updateNewsInfo stores fresh server data and computes when the next
 * fetch is due. getNewsText picks one entry of a type that is valid for today's date.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.puzzle.BaseRawInfo;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import util.FileUtils;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

public class NewsManager {
	static NewsManager instance;
	public static NewsManager getInstance() {
		if (instance == null)
			instance = new NewsManager();
		return instance;
	}

	JSONObject newsInfo;
	long newsTime;
	long nextDailyDataTime;
	
	String getNewsFilePath(Context context) { return context.getFilesDir() + "/news.dat"; }
	
	/**
	 * newsInfo is written only when present, so init reads back null and leaves newsInfo null.
	 */
	void saveNews(Context context) {
		Bundle data = new Bundle();
		if (newsInfo != null)
			data.putString("newsInfo", newsInfo.toString());
		data.putLong("newsTime", newsTime);

		data.putLong("nextDailyDataTime", nextDailyDataTime);
		
		FileUtils.saveBundleToFile(data, getNewsFilePath(context));
	}
	
	public JSONArray getNewsList(String type) {
		// Keys are lowercased; a static list wins whenever it has the key, otherwise the server
		// data is used, or null if none has loaded.
		if (staticNewsInfo != null) {
			JSONArray arr = JsonUtil.getJsonArray(staticNewsInfo, type.toLowerCase());
			if (arr != null)
				return arr;
		}
		if (newsInfo == null)
			return null;
		
		return JsonUtil.getJsonArray(newsInfo, type.toLowerCase());
	}
	
	public String getNewsText(String type) {
		if (type.startsWith("weather")) {
			return PetUtils.getResString(R.string.home_ui_current_weather);
		}

		JSONArray arr = getNewsList(type);
		if (arr == null) {
			// A missing list is recorded as a data problem and yields null.
			ProblemStore.getInstance().writeProblem(new Problem("DATA", "No News List(" + type + ")"));
			return null;
		}
		
		int i;
		int len = arr.length();
		int startIndex = PetUtils.getRandomInt(len);
		
		if (len > 0) {
			// 일일운세의 재료중 유일한것..
			if (type.startsWith("fortune") || type.startsWith("saying") || type.startsWith("pet")) {
				Time now = new Time();
				now.setToNow();
				// Fixed weights on the date parts plus the numeric member uid seed the Random, so
				// for one user the same entry is picked all day while the list length stays the
				// same.
				long nowTime = now.year * 1237 + now.month * 5032 + now.monthDay *  1337;
				String userUid = MyProfile.getInstance().getMemberUid();
				if (userUid != null) {
					nowTime += Long.valueOf(userUid);
				}
				Random rand = new Random(nowTime); 
				startIndex = rand.nextInt(len);
			}
		}
		
		String nowDate = null;
		// Walks the list circularly from startIndex (start 3 of 5 visits 3, 4, 0, 1, 2) and
		// returns the first entry without a beginDate or within its inclusive date range; with
		// none, null.
		for (i = 0; i < len; i++) {
			int index = (startIndex + i) % len;
			JSONObject obj = JsonUtil.getJsonObject(arr, index);
			String beginDate = JsonUtil.getJsonString(obj, "beginDate");
			if (StringHelper.isEmpty(beginDate))
				return JsonUtil.getJsonString(obj, "text");
			
			if (nowDate == null) {
				Time now = new Time();
				now.setToNow();
				// Time.month is 0-based, hence +1; zero-padded yyyyMMdd strings compare in date
				// order, so compareTo works as a date test.
				nowDate = String.format("%04d%02d%02d", now.year, now.month+1, now.monthDay);
			}
			if (nowDate.compareTo(beginDate) < 0)
				continue;

			String endDate = JsonUtil.getJsonString(obj, "endDate");
			if (endDate != null) {
				if (nowDate.compareTo(endDate) > 0)
					continue;
			}
			
			return JsonUtil.getJsonString(obj, "text");
		}
		
		return null;
	}

	public long getNewsTime() { return newsTime; }
	public long getNextDailyDataTime() { return nextDailyDataTime; }
	public boolean hasNewsInfo() {
		return newsInfo != null;
	}
	
	JSONObject staticNewsInfo;
	
	public void init(Context context) {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "Init Daily News Manager");
		
		// If the file is missing, the saved values stay at their defaults; newsTime is restored
		// only when the JSON parses.
		Bundle data = FileUtils.readBundleFromFile(NewsManager.class.getClassLoader(), getNewsFilePath(context));
		if (data != null) {
			String str = data.getString("newsInfo");
			newsInfo = JsonUtil.parseJSONString(str);
			if (newsInfo != null)
				newsTime = data.getLong("newsTime");
			
			nextDailyDataTime = data.getLong("nextDailyDataTime");
		}
		
		reloadStaticNewsInfo(context);
	}
	
	public void logout(Context context) {
		// Keeps cached news but zeroes and persists the next fetch time.
		nextDailyDataTime = 0;
		saveNews(context);
	}
	
	public void reloadStaticNewsInfo(Context context) {
		String resStr = BaseRawInfo.Companion.readInfoString(context, "raw/news");
		if (resStr != null) {
			staticNewsInfo = JsonUtil.parseJSONString(resStr);
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "Static News Info Reloaded : " + staticNewsInfo);
		}
	}
	
	public long updateNewsInfo(JSONObject retData) {
		long curTime = ServerTimeUtil.getCurrentServerTime();
		
		// curTime을 24시간 더한 시간으로 조정
		Time tData = new Time();
		tData.set(curTime);
		tData.set(0, 1, 0, tData.monthDay, tData.month, tData.year);	// 당일 00:01 시각을 구함
		tData.normalize(true);	// 날짜 계산 조정
		
		long nextTime = tData.toMillis(true);
		nextDailyDataTime = nextTime + 24 * 3600 * 1000;	// 다음날 00:01을 구함
		// Adds a random offset from PetUtils.getRandomInt bounded by five hours to the next-day
		// 00:01 time.
		nextDailyDataTime += PetUtils.getRandomInt(5 * 3600 * 1000);
		
		// newsTime always takes updateDate (0 if absent), while newsInfo is replaced only when
		// "data" is present.
		newsTime = JsonUtil.getJsonLong(retData, "updateDate", 0);
		JSONObject newData = JsonUtil.getJsonObject(retData, "data");
		if (newData != null)
			newsInfo = newData;
		saveNews(AppState.getInstance().getContext());
		
		return nextDailyDataTime;
	}
	
}
