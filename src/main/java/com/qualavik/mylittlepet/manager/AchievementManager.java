/*
 * Keeps achievement progress and reward info, backed by two bundle files in the app's files
 * directory. init must run before any lookup. It builds the position-aligned achievementList and
 * achievementNames arrays and the key map from the achievements string array, then fills them from
 * the saved data file. Server JSON comes in through two methods. updateAcheivementInfo updates
 * progress and the account-reward flags, then saves the data file. updateRawData replaces the
 * reward table, then saves the info file.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.Achievement;
import com.qualavik.mylittlepet.data.AchievementRewardInfo;
import com.qualavik.mylittlepet.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import util.FileUtils;
import util.JsonUtil;

public class AchievementManager
{
	static AchievementManager instance;
	
	/**
	 * Index i of both arrays belongs to the same resource entry, and the achievements map holds
	 * those same Achievement instances keyed by the entry's first token.
	 */
	Achievement[] achievementList = null;
	HashMap<String, Achievement> achievements;
	String[] achievementNames;
	HashMap<String, AchievementRewardInfo> rewards;
	
	/**
	 * These two flags together decide isAccountRewardReceived. Both start true in init, so nothing
	 * is reported until updateAcheivementInfo changes them.
	 */
	boolean accountRewardReceived;
	boolean accountRewardConfirmed;
	int serial;
	
	public static AchievementManager getInstance()
	{
		if (instance == null) instance = new AchievementManager();
		return instance;
	}
	
	String getDataFilePath()
	{
		return AppState.getInstance().getContext().getFilesDir() + "/AVM.dat";
	}
	
	String getInfoFilePath()
	{
		return AppState.getInstance().getContext().getFilesDir() + "/AVMInfo.dat";
	}
	
	public void clear()
	{
		String filepath = getDataFilePath();
		FileUtils.deleteFile(filepath);
		// Also removes the companion file with a trailing underscore. The info file is left, so
		// rewards reload in init.
		FileUtils.deleteFile(filepath + "_");
		init(AppState.getInstance().getContext());
	}
	
	public Achievement getAchievement(String key)
	{
		return achievements.get(key);
	}
	
	public String getAchievementName(String key)
	{
		Achievement achv = achievements.get(key);
		if (achv == null) return null;
		// Finds the index by reference equality, because names live in a parallel array rather
		// than in the Achievement.
		for (int i=0; i<achievementList.length; i++) {
			if (achv == achievementList[i]) return achievementNames[i];
		}
		return null;
	}
	
	public AchievementRewardInfo getAchievementReward(String key)
	{
		return rewards.get(key);
	}
	
	public int getSerial()
	{
		return serial;
	}
	
	public void init(Context ctx)
	{
		String[] names = ctx.getResources().getStringArray(R.array.achievements);

		int count = names.length;
		accountRewardReceived = true;
		accountRewardConfirmed = true;

		achievementList = new Achievement[count];
		achievementNames = new String[count];
		achievements = new HashMap<String, Achievement>();
		rewards = new HashMap<String, AchievementRewardInfo>();

		try {
			Bundle data;
			data = FileUtils.readBundleFromFile(Achievement.class.getClassLoader(), getDataFilePath());
			Parcelable[] savedData;
			// With no saved file, every achievement is created fresh in the loop below.
			if (data == null) savedData = new Parcelable[0];
			else savedData = data.getParcelableArray("avm");

			String[] tokens;
			for (int i=0; i<count; i++) {
				// Each resource entry is "key,name": tokens[0] becomes the map key and tokens[1]
				// the display name.
				tokens = names[i].split(",");
				achievementNames[i] = tokens[1];

				// Saved entries are matched by position, so the resource array order must stay
				// stable. For example, with four saved entries, a fifth resource entry starts as
				// new Achievement(1,0).
				if (i < savedData.length) achievementList[i] = (Achievement)savedData[i];
				else achievementList[i] = new Achievement(1,0);

				achievements.put(tokens[0], achievementList[i]);
			}
			
			if (data != null) {
				accountRewardReceived = data.getBoolean("accountRewardReceived");
				accountRewardConfirmed = data.getBoolean("accountRewardConfirmed");
				serial = data.getInt("txno");
			}
			else serial = 0;
			
			data = FileUtils.readBundleFromFile(Achievement.class.getClassLoader(), getInfoFilePath());
			if (data != null) {
				savedData = data.getParcelableArray("reward");
				
				for (int i=0, len=savedData.length; i<len; i++) {
					AchievementRewardInfo info = (AchievementRewardInfo)savedData[i];
					rewards.put(info.getGoal(), info);
				}
			}
		}
		catch (Throwable e) {		// Problem while reading file
			// Both files are deleted with deleteFileWthBackup, and init runs again from the start,
			// rebuilding every collection.
			FileUtils.deleteFileWthBackup(getDataFilePath());
			FileUtils.deleteFileWthBackup(getInfoFilePath());
			init(ctx);
		}
	}
	
	public boolean isAccountRewardReceived()
	{
		// True only while a reward was granted but not yet confirmed through
		// setAccountRewardConfirmed.
		return this.accountRewardReceived && !accountRewardConfirmed;
	}
	
	public boolean isAchieved(String key)
	{
		Achievement achv = achievements.get(key);
		if (achv == null) return false;
		else return achv.isCompleted();
	}

	public void saveDataToFile()
	{
		String filepath = getDataFilePath();
		Bundle data = new Bundle();
		data.putParcelableArray("avm", achievementList);
		data.putBoolean("accountRewardReceived", accountRewardReceived);
		data.putBoolean("accountRewardConfirmed", accountRewardConfirmed);
		data.putInt("txno", serial);
		FileUtils.saveBundleToFile(data, filepath);
	}
	
	public void saveInfoFile()
	{
		String filepath = getInfoFilePath();
		Bundle data = new Bundle();
		data.putParcelableArray("reward", rewards.values().toArray(new AchievementRewardInfo[0]));
		FileUtils.saveBundleToFile(data, filepath);
	}
	
	public void setAccountRewardConfirmed()
	{
		accountRewardConfirmed = true;
		saveDataToFile();
	}
	
	public void updateAcheivementInfo(JSONObject data)
	{
		if (data == null) return;
		
		Iterator<String> it = data.keys();
		while (it.hasNext()) {
			String key = it.next();
			Achievement achv = achievements.get(key);
			if (achv == null) continue;
			
			String value = JsonUtil.getJsonString(data, key);
			// "Y" maps to updatePoint(1, 1) and "N" to updatePoint(1, 0). Any other value must be
			// "a,b", so "5,3" calls updatePoint(5, 3), and a value without a comma or with
			// non-numeric parts throws.
			if (value.compareToIgnoreCase("Y") == 0) {
				achv.updatePoint(1, 1);
			}
			else if (value.compareToIgnoreCase("N") == 0) { 
				achv.updatePoint(1, 0);
			}
			else {
				String[] tokens = value.split(",");
				achv.updatePoint(Integer.valueOf(tokens[0]), Integer.valueOf(tokens[1]));
			}
		}

		// The transaction number comes from the same object's "txno" field, defaults to 0, and is
		// saved with the progress.
		this.serial = JsonUtil.getJsonInt(data, "txno", 0);

		// The account reward state follows the "sync" achievement. It is cleared while sync is not
		// achieved. When sync becomes achieved, it turns received but unconfirmed, so
		// isAccountRewardReceived returns true until confirmation.
		boolean isSynced = AchievementManager.getInstance().isAchieved("sync");

		if (this.accountRewardReceived) {
			if (!isSynced) {
				this.accountRewardReceived = false;
				this.accountRewardConfirmed = false;
			}
		}
		else {
			if (isSynced) {
				this.accountRewardReceived = true;
				this.accountRewardConfirmed = false;
			}
		}

		saveDataToFile();
	}
	
	public void updateRawData(JSONObject data)
	{
		JSONArray rewardArray = JsonUtil.getJsonArray(data, "achievementRewards");
		// The reward table is replaced only when the array is present, and the info file is saved
		// either way. A goal that repeats keeps its last entry.
		if (rewardArray != null) {
			rewards.clear();
			for (int i=0, len=rewardArray.length(); i<len;i++) {
				JSONObject obj = JsonUtil.getJsonObject(rewardArray, i);
				AchievementRewardInfo info = new AchievementRewardInfo(obj);
				rewards.put(info.getGoal(), info);
			}
		}
		saveInfoFile();
	}

	public String getSectionKey()
	{
		return "achievements";		
	}

}
