/*
 * Static helpers that estimate server time and read a few home-screen settings. Server time is the
 * last known server timestamp plus the elapsedRealtime passed since it was recorded, so device
 * clock changes do not shift it. The two conversion methods apply the current server-minus-device
 * offset. In dev mode the time methods use the device clock directly.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import org.json.JSONObject;

import util.JsonUtil;
import util.PrefStore;

public class ServerTimeUtil
{
	static long startTick;
	static long serverTime;
	static float frameSkipRate;
	
	public static long convertDeviceToServerTime(long deviceTime)
	{
		if (PetUtils.IS_DEV_MODE) return deviceTime;
		
		long serverNow = getCurrentServerTime();
		long deviceNow = System.currentTimeMillis();
		// Example: if the server is 1000 ms ahead of the device, device time 5000 converts to
		// 6000, and convertServerToDeviceTime maps 6000 back to 5000.
		return deviceTime + (serverNow - deviceNow);
	}

	public static long convertServerToDeviceTime(long serverTime)
	{
		if (PetUtils.IS_DEV_MODE) return serverTime;
		
		long serverNow = getCurrentServerTime();
		long deviceNow = System.currentTimeMillis();
		return serverTime + (deviceNow - serverNow);
	}
	
	public static long getCurrentServerTime()
	{
		if (PetUtils.IS_DEV_MODE) return System.currentTimeMillis();
		
		// elapsedRealtime is monotonic, so only the time passed since startTick is added to the
		// recorded serverTime.
		return SystemClock.elapsedRealtime() - ServerTimeUtil.startTick + ServerTimeUtil.serverTime;
	}
	
	public static float getFrameSkipRate()
	{
		return frameSkipRate;
	}
	
	public static String getFriendName(JSONObject obj)
	{
		// Fallback order is friendName, then nickname, then a name built from petId and petName.
		String friendName = JsonUtil.getJsonString(obj, "friendName");
		if (friendName != null) return friendName;
		
		friendName = JsonUtil.getJsonString(obj, "nickname");
		if (friendName != null) return friendName;
		
		return PetUtils.getPetParentName(JsonUtil.getJsonString(obj, "petId"), JsonUtil.getJsonString(obj, "petName"), false);
	}

	public static void init(Context ctx)
	{
		startTick = SystemClock.elapsedRealtime();
		// Until setServerDate is called, the device clock serves as the server time.
		serverTime = System.currentTimeMillis();
		
		Context context = ctx;
		try {
			// A malformed rate leaves frameSkipRate unchanged.
			frameSkipRate = Float.parseFloat(PrefStore.getConfigString(context, "setting.home.battery.rate", "0"));
		}
		catch (Throwable e) {}
	}
	
	public static boolean isHomePetVisible()
	{
		// 0:Hide, 1:Default
		String value = PrefStore.getConfigString(AppState.getInstance().getContext(), "setting.home.visible_pet", "1");
		
		// Only "1" counts as visible, and with no stored value the default "1" shows the pet.
		return value.equals("1");
	}

	public static void restoreInstanceState(Bundle data)
	{
		// Both values must be restored together so the offset computed in getCurrentServerTime
		// stays consistent.
		startTick = data.getLong("startTick");
		serverTime = data.getLong("serverTime");
	}
	
	public static void saveInstanceState(Bundle outState)
	{
		outState.putLong("startTick", startTick);
		outState.putLong("serverTime", serverTime);
	}
	
	public static void setHomePetVisible(boolean visible)
	{
		PrefStore.setConfigString(AppState.getInstance().getContext(), "setting.home.visible_pet", visible ? "1" : "0");
	}
	
	
	public static void setServerDate(long serverDate)
	{
		// A zero date keeps the previous reference point.
		if (serverDate == 0) return;  // Don't update
		
		startTick = SystemClock.elapsedRealtime();
		serverTime = serverDate;
	}
	
	public static void updateBatteryUsage()
	{
		Context context = AppState.getInstance().getContext();
		// Unlike init, a malformed rate here is not caught and throws NumberFormatException.
		frameSkipRate = Float.parseFloat(PrefStore.getConfigString(context, "setting.home.battery.rate", "0"));
	}

	public static String getFriendName(Intent intent)
	{
		String friendName = intent.getStringExtra("friendName");
		if (friendName != null) return friendName;

		friendName = intent.getStringExtra("nickname");
		if (friendName != null) return friendName;

		return PetUtils.getPetParentName(intent.getStringExtra("petId"), intent.getStringExtra("petName"), false);
	}

}
