/*
 * Manages a small queue of native ads. prepare starts loads into pendingAds, the listener
 * callbacks move loaded items to preparedAds, and popAvailableAd hands them out oldest first. The
 * network list is a comma-separated string from RawDataCache. A random network is chosen for each
 * fresh attempt, and after a failure the next network in the list is tried until every one has
 * failed once. Event 84 is dispatched whenever a load round ends with no requests left pending.
 */
package com.qualavik.mylittlepet.manager;

import com.qualavik.mylittlepet.nativeads.AdmobNativeAd;
import com.qualavik.mylittlepet.nativeads.FacebookNativeAd;
import com.qualavik.mylittlepet.nativeads.NativeAdItem;

import app.command.EventDispatcher;
import util.Logger;

import java.util.ArrayList;

public class AdManager implements NativeAdItem.NativeAdItemListener
{
	public static final int PREPARE_COUNT = 1;

	static AdManager instance;
	
	int currentIndex;
	/**
	 * Counts consecutive failures. Zero means the next createAd picks a random start index;
	 * otherwise currentIndex keeps the rotation.
	 */
	int failCount;
	
	ArrayList<NativeAdItem> pendingAds = new ArrayList<NativeAdItem>();
	ArrayList<NativeAdItem> preparedAds = new ArrayList<NativeAdItem>();
	
	public static AdManager getInstance()
	{
		if (instance == null) instance = new AdManager();
		return instance;
	}
	
	void dispatchEmptyEvent()
	{
		if (!pendingAds.isEmpty()) return;  // skip until all prepare requests are done
		EventDispatcher.getInstance().dispatchEvent(84, null);
	}
	
	void expireOldAds()
	{
		long nowTime = System.currentTimeMillis();
		
		// Walks backwards so removing by index does not shift items not yet checked. Callbacks
		// from dropped pending items are later ignored because indexOf no longer finds them.
		for (int i=pendingAds.size() - 1; i >=0; i--) {
			NativeAdItem item = pendingAds.get(i);
			if (item.isExpired(nowTime)) {
				pendingAds.remove(i);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Expire Requesting Ad");
			}
		}

		for (int i=preparedAds.size() - 1; i >=0; i--) {
			NativeAdItem item = preparedAds.get(i);
			if (item.isExpired(nowTime)) {
				preparedAds.remove(i);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Expire Prepared Ad");
			}
		}
	}
	
	NativeAdItem createAd()
	{
		String[] types = getAdTypes();
		if (types.length == 0) return null;
		
		if (failCount == 0) {
			// Example with types "audience,admob": a random index of 1 picks admob. If it fails,
			// onNativeAdItemError moves to index 0 and tries audience. A second failure reaches
			// failCount 2 and the round stops.
			currentIndex = PetUtils.getRandomInt(types.length);
		}
		
		String adType = types[currentIndex%types.length];
		// Unknown type names yield null, which ends the request loop in prepare.
		if ("audience".equals(adType)) return new FacebookNativeAd(AppState.getInstance().getContext());
		else if ("admob".equals(adType)) return new AdmobNativeAd();
		return null;
	}
	
	int getAdTypeCount()
	{
		return getAdTypes().length;
	}

	String[] getAdTypes()
	{
		RawDataCache cache = RawDataCache.getInstance();
		String adlist = cache.getPetCafeType();
		if (adlist == null || adlist.length() == 0) return new String[0];
		return adlist.split(",");
	}
	
	public boolean hasAvailableAd()
	{
		expireOldAds();
		return !preparedAds.isEmpty();
	}

	@Override
	public void onNativeAdItemError(NativeAdItem item, String error)
	{
		boolean pending = pendingAds.indexOf(item) != -1;
		if (pending == false) return;		// Ignore expired pendingAd

		if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Load Failed : " + error);
		pendingAds.remove(item);
		
		failCount++;

		int adTypeCount = getAdTypeCount();
		// While some network has not failed in this round, advance and request again. prepare only
		// asks for a new ad if prepared plus pending is below PREPARE_COUNT.
		if (failCount < adTypeCount) {
			currentIndex = (currentIndex + 1) % adTypeCount;  // Read next ad in rotation
			prepare(PREPARE_COUNT, true);							// Load remain AD 
		}
		else {
			// Every network failed, so reset and let the next prepare start from a random network.
			failCount = 0;
			dispatchEmptyEvent();
		}
	}
	

	@Override
	public void onNativeAdItemLoaded(NativeAdItem item)
	{
		int index = pendingAds.indexOf(item);
		if (index == -1)  return;  // Ignore expired pendingAd
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Load Succeeded");
		preparedAds.add(item);
		pendingAds.remove(index);

		failCount = 0;
		
		dispatchEmptyEvent();
	}

	public NativeAdItem popAvailableAd()
	{
		if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "popAvailableAd");

		if (preparedAds.isEmpty()) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Empty Prepared Ad");
			return null;
		}
		
		// Does not expire ads first; hasAvailableAd does.
		return preparedAds.remove(0);
	}
	
	public void prepare(int adCount, boolean forced)
	{
		if (forced) expireOldAds();

		// Counts both in-flight and ready ads, so with adCount 1 and one pending load nothing new
		// is requested.
		int requestCount = adCount - preparedAds.size() - pendingAds.size();
		if (requestCount <= 0) return;
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Prepare New Ad : " + requestCount);
		for (int i=0; i<requestCount; i++) {
			NativeAdItem item = createAd();
			if (item == null) break;  // no more available ad
			
			pendingAds.add(item);
			item.setAdListener(this);
			item.loadAd();
			if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Load New Ad : " + getAdTypes()[this.currentIndex % getAdTypeCount()]);
		}
	}
}
