/*
 * Keeps the list of notice popups, saved together with a serial in NotiPopupInfo.dat.
 * updateNotiList replaces the list from server JSON, carries each notice's block settings over
 * from the old entry with the same uid, and always appends one default entry. getAvailNotiPopup
 * prunes expired entries, saving only if any were removed, and returns the available ones.
 * blockToday and blockForever mark an entry and save. init restores the non-expired entries.
 */
package com.qualavik.mylittlepet.manager;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.NotiPopupData;
import util.FileUtils;
import util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiPopupManager 
{
	static NotiPopupManager instance;

	ArrayList<NotiPopupData> popups = new ArrayList<NotiPopupData>();
	long lastUpdateTime = 0;
	int serial;
	
	NotiPopupManager ()
	{
		
	}
	
	public static NotiPopupManager getInstance () 
	{
		if (instance == null) 
		{
			instance = new NotiPopupManager();
		}
		return instance;
	}
	
	NotiPopupData findByNoticeUid (String strUid) 
	{
		// strUid must be non-null because equals is called on it. Returns the first entry with
		// that uid, or null.
		for (NotiPopupData pItem : popups) 
		{
			if (strUid.equals(pItem.getNoticeUid())) return pItem;
		}
		return null;
	}
	
	public void addNotoPopupData (NotiPopupData pItem) 
	{
		if (pItem.isExpired()) return ;
		popups.add(pItem);
	}
	
	String getFilename() 
	{
		return AppState.getInstance().getContext().getFilesDir()+"/NotiPopupInfo.dat";
	}
	
	public void blockForever (NotiPopupData pData) 
	{
		pData.setBlockForever(true);
		saveToFile();
	}
	
	public void blockToday (NotiPopupData pData) 
	{
		pData.setBlockShowDate(System.currentTimeMillis());
		saveToFile();
	}
	
	void saveToFile() 
	{
		Bundle pItem = new Bundle();
		pItem.putParcelableArray("notiPopupData", popups.toArray(new NotiPopupData[0]));
		pItem.putInt("serial", this.serial);
		FileUtils.saveBundleToFile(pItem, getFilename());
	}
	
	public NotiPopupData[] getAvailNotiPopup () 
	{
		ArrayList<NotiPopupData> expiredItems = new ArrayList<NotiPopupData>();
		ArrayList<NotiPopupData> validItems = new ArrayList<NotiPopupData>();
		for (NotiPopupData pItem : popups) 
		{
			// An entry that is both expired and available counts only as expired.
			if (pItem.isExpired()) expiredItems.add(pItem);
			else if (pItem.isAvailable()) validItems.add(pItem);
		}
		
		if (expiredItems.size() > 0) 
		{
			for (NotiPopupData pItem : expiredItems) 
			{
				popups.remove(pItem);
			}
			saveToFile();
		}
		return validItems.toArray(new NotiPopupData[0]);
	}
	
	public long getLastUpdateDate() 
	{
		// lastUpdateTime is set only by updateNotiList and is not saved, so it reads 0 after a
		// restart until the next update.
		return lastUpdateTime;
	}
	
	public void init () 
	{
		Bundle pItem = FileUtils.readBundleFromFile(NotiPopupData.class.getClassLoader(), getFilename());
		if (pItem != null) 
		{
			try 
			{
				popups.clear();
				// Any failure while reading is swallowed, which may leave the list partly filled.
				this.serial = pItem.getInt("serial");
				
				Parcelable[] parcels = pItem.getParcelableArray("notiPopupData");
				if (parcels != null) 
				{
					for (Parcelable p : parcels) 
					{
						NotiPopupData data = (NotiPopupData)p;
						if (!data.isExpired()) addNotoPopupData(data);						
					}
				}
			}
			catch (Throwable t) 
			{
			}
		}
	}
	
	public void logout() 
	{
		String fname = getFilename();
		FileUtils.deleteFile(fname);
		FileUtils.deleteFile(fname+"_");
		popups.clear();
		this.serial = 0;
	}
	
	public void updateNotiList (JSONArray pInfo, int serial) 
	{
		if (pInfo == null) pInfo = new JSONArray();
			
		ArrayList<NotiPopupData> newItems = new ArrayList<NotiPopupData>();
		int count = pInfo.length();
		for (int i = 0; i < count; i++) 
		{
			JSONObject pObj = JsonUtil.getJsonObject(pInfo, i);
			NotiPopupData pItem = new NotiPopupData(pObj);
			if (pItem.isExpired()) continue;
			
			newItems.add(pItem);

			// The lookup searches the old list, because popups is swapped only at the end. A
			// matching uid keeps its block-today date and its block-forever setting.
			NotiPopupData pOld = findByNoticeUid(pItem.getNoticeUid());
			if (pOld != null) 
			{
				pItem.setBlockShowDate(pOld.getBlockShowDate());
				pItem.setBlockForever(pOld.getBlockForever());
			}			
		}
		
		// A default-constructed entry is always appended. It inherits only the block-today date
		// from an old entry with the same uid.
		NotiPopupData pItem = new NotiPopupData();
		newItems.add(pItem);

		NotiPopupData pOld = findByNoticeUid(pItem.getNoticeUid());
		if (pOld != null) 
		{
			pItem.setBlockShowDate(pOld.getBlockShowDate());
		}
		
		this.popups = newItems;
		
		lastUpdateTime = System.currentTimeMillis();
		this.serial = serial;
		saveToFile();
	}
}
