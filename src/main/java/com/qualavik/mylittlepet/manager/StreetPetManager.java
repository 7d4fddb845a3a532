/*
 * Schedules a daily local notification announcing a visiting pet. firstTime, the first-run
 * timestamp that decays the visit chance, and reservedTime, the next alarm time, are kept in
 * streetPet2.dat, which init loads. start reads startPetTime from config and calls scheduleAlarm,
 * which sets an RTC alarm broadcasting the "street" command. tryVisitPet rolls the chance, picks a
 * pet, posts the notification and schedules the next alarm.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.ObjInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.push.PushNotificationHandler;

import util.DateTimeUtils;
import util.FileUtils;
import util.Logger;
import util.PrefStore;

public class StreetPetManager 
{
	static StreetPetManager instance;
	
	long firstTime;
	long reservedTime;
	/**
	 * Read from config in start; when it falls on today, scheduleAlarm skips to tomorrow.
	 */
	long startPetTime;
	
	StreetPetManager() {}
	
	public static StreetPetManager getInstance()
	{
		if (instance == null) instance = new StreetPetManager();
		return instance;
	}
	
	protected String getStateFilePath(Context context)
	{
		return context.getFilesDir() + "/streetPet2.dat";
	}

	
	RawDataPet pickRandomPet(boolean checkPetGarden)
	{
		RawDataCache cache = RawDataCache.getInstance();
		RawDataPet[] petRawData = cache.getPetRawData();
		
		// Starts at a random index and wraps around, so each pet is checked once. The first one
		// passing all filters is returned, or null when none passes.
		int step = petRawData.length;
		int startIndex = PetUtils.getRandomInt(step);
		for (int i=0; i<step; i++) {
			RawDataPet petData = petRawData[(i + startIndex) % step];
			if (checkPetGarden) {
				if (!MyProfile.getPets().hasPetId(petData.getObjId())) continue;
			}

			if ("2010".equals(petData.getObjId())) continue;
			if (PetInfo.CREATOR.isChick(petData.getObjId())) continue; // Ignore chick pets
			if (ObjResourceManager.getInstance().loadObjResource(AppState.getInstance().getContext(), "pet", petData.getObjId()) == null) continue; // Ignore invalid pets
			return petData;
		}
		return null;
	}
	
	protected void loadState()
	{
		Context ctx = AppState.getInstance().getContext();
		Bundle data = FileUtils.readBundleFromFile(StreetPetManager.class.getClassLoader(), getStateFilePath(ctx));
	
		if (data == null) {
			// Without saved state, the current time becomes firstTime, and a reservedTime of 0
			// forces a new schedule.
			firstTime = System.currentTimeMillis();
			reservedTime = 0;
		}
		else restoreState(data);
	}
	
	protected void restoreState(Bundle savedInstanceState)
	{
		try {
			firstTime = savedInstanceState.getLong("firstTime");
			reservedTime = savedInstanceState.getLong("reservedTime");
		}
		catch (Throwable e) {}
	}
	
	protected void saveState(Bundle outState)
	{
		outState.putLong("firstTime", firstTime);
		outState.putLong("reservedTime", reservedTime);
	}
	
	protected void persistState()
	{
		Context ctx = AppState.getInstance().getContext();
		Bundle data = new Bundle();
		saveState(data);
		FileUtils.saveBundleToFile(data, getStateFilePath(ctx));
	}
	
	void scheduleAlarm(boolean forced)
	{
		long nowTime = System.currentTimeMillis();
		
		if (!forced && startPetTime != 0 && DateTimeUtils.isSameDay(nowTime, startPetTime)) forced = true;
		// A new time is chosen when forced, when the reserved time has passed, or when it lies
		// more than 172800000 ms (48 hours) ahead.
		if (forced || reservedTime <= nowTime || reservedTime - nowTime > 172800000) {
			Time time = new Time();
			time.setToNow();
			
			// Forced calls, and calls at 23:00 or later, move one day ahead; others keep today.
			if (forced || time.hour >= 23) time.set(time.toMillis(true) + 86400000);
			time.set(0, 0, 19, time.monthDay, time.month, time.year);
			// The alarm lands at 19:00 plus a random offset bounded by four hours in ms. Unforced
			// at 10:00 it falls later today; at 23:30 it falls tomorrow.
			reservedTime = time.toMillis(true) + PetUtils.getRandomInt(4 * 3600 * 1000);
			persistState();
		}
		
		Context ctx = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "street");
		
		PendingIntent pintent = PendingIntent.getBroadcast(ctx,  11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// Cancels any alarm registered with the same request code 11 before setting the new one.
		am.cancel(pintent);
		
		am.set(AlarmManager.RTC, reservedTime, pintent);
	}
	
	
	public long getReservedTime()
	{
		return reservedTime;
	}
	
	void sendPushNotification(RawDataPet pet)
	{
		if (pet == null) return;

		Context ctx = AppState.getInstance().getContext();
		ObjInfo petInfo = ObjResourceManager.getInstance().loadPetInfo(ctx, pet.getObjId());
		
		Intent intent = new Intent();
		// 2. 로컬 푸시 메시지를 생성한다.
		intent.putExtra("type", "SC");
		// The message text is a string resource formatted with the pet's name from its loaded
		// info.
		intent.putExtra("message", String.format(ctx.getString(R.string.message_ui_street_push_message), petInfo.getName()));
		intent.putExtra("petId", pet.getObjId());
		intent.putExtra("petName", ctx.getString(R.string.message_ui_street_pet_name));
		intent.putExtra("expiredDate", (System.currentTimeMillis() + 180) + "");
		intent.putExtra("petMessage", ctx.getString(R.string.message_ui_street_pet_message));
		intent.putExtra("friendUid", "-1");
		intent.putExtra("petUid", "-1");  // Invalid pet uid
		intent.putExtra("imageUrl", "res:/2131231540");
		intent.putExtra("isNotification", "N");  // This is a local notification.
		
		PushNotificationHandler handler = new PushNotificationHandler(ctx);
		handler.newProcessPushNotiMessage(ctx, intent, null);
	}
	
	public void init()
	{
		loadState();
	}
	
	public void start()
	{
		if (Logger.canLog) Logger.writeLog(Logger.TAG_STREET, "StreetPetManager start");
		startPetTime = PrefStore.getConfigLong(AppState.getInstance().getContext(), "app.start.pet.time", 0);
		scheduleAlarm(false);
	}
	
	public void tryVisitPet(boolean forced, String visitPetId)
	{
		if (MyProfile.getInstance().hasAccount()) {
			// Counts started days since firstTime, rounding up, so within the first day this is 1.
			long elapsedDays = (System.currentTimeMillis() + 1000 * 60 * 60 * 24 - firstTime) / (1000 * 60 * 60 * 24);
			if (elapsedDays < 1) elapsedDays = 1;
			// Integer division gives 2/1*100+10 = 210, capped to 100 on day 1, and 2/2*100+10 =
			// 110, capped to 100 on day 2. From day 3 on, 2/n is 0, so the chance is 10.
			int visitChance = (2 / (int)elapsedDays) * 100 + 10;
			if (visitChance > 100) visitChance = 100;
			
			// A visit starts when the random draw is below visitChance.
			boolean startVisit = visitChance - PetUtils.getRandomInt(100) > 0;
			
			if (forced || startVisit) {
				RawDataPet pet;
				if (visitPetId == null) {
					// Select pet randomly
					pet = pickRandomPet(true);
				}
				else {
					pet = RawDataCache.getInstance().findPetData(visitPetId);
				}
				
				// If specified pet is not in garden, choose alternative pet in all pets.
				if (pet == null) pet = pickRandomPet(false);
				// sendPushNotification returns without posting when no pet was found.
				sendPushNotification(pet);
			}
		}
		scheduleAlarm(true);		// Always register next time.
	}

}
