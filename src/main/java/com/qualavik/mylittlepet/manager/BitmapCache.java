/*
 * Caches bitmaps in memory by string key, pairing a HashMap for lookup with a linked list kept in
 * order of last add, hit or renewal. addCache and getCache both move an entry to the end of the
 * list with a fresh expiry. A Handler message every 15 seconds drops expired entries from the head
 * of the list. That cycle starts when an add puts the first entry into an empty cache and stops
 * once a pass finds the list empty. init must run before adding, since the size limit and
 * lifetimes stay zero until it sets them, and all list and map changes happen under the cacheMap
 * lock.
 */
package com.qualavik.mylittlepet.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;

import util.LinkedEntryList;
import util.Logger;

public class BitmapCache {
	/**
	 * List node that carries its key, so that eviction from the list head can also remove the map
	 * entry; expireTime is in elapsedRealtime milliseconds.
	 */
	class CacheEntry extends LinkedEntryList.LinkedEntry {
		String key;
		int hitCount;
		long expireTime;
		Bitmap bitmap;
	}
	
	static BitmapCache instance;
	
	int maxSize;
	long defaultExpireMillis;
	long hitExpireMillis;

	HashMap<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
	LinkedEntryList<CacheEntry> entryList = new LinkedEntryList<CacheEntry>();
	/**
	 * Exponentially decayed request and hit counts, used only for the hit rate written to the log.
	 */
	float decayedRequests = 0, decayedHits = 0;
	
	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}
	
	/**
	 * Built with no Looper, so it runs on the Looper of the thread that initialized the class;
	 * instance is already set when it runs because messages are sent only from instance methods.
	 */
	static Handler cleanupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			instance.expireEntries();
		}
	};
	
	void expireEntries() {
		long timeNow = SystemClock.elapsedRealtime();
		boolean empty = false;

		synchronized(cacheMap) {
			// Scans from the head and stops at the first entry that has not expired, so entries
			// behind it wait for a later pass.
			while (true) {
				if (entryList.isEmpty()) {
					empty = true;
					break;
				}
				
				CacheEntry entry = entryList.getFirst();
				if (timeNow <= entry.expireTime)
					break;
				
				// Frequently hit entries get their lifetime extended instead of being dropped
				if (entry.hitCount >= 10) {
					// Each renewal spends 10 hits: an entry with 25 hits is renewed at 25 and at
					// 15, keeps 5, and is dropped at its next expiry.
					entry.hitCount -= 10;
					entry.expireTime = timeNow + hitExpireMillis;
					entryList.remove(entry);
					entryList.add(entry);
					
					if (Logger.canLog)
						Logger.writeLog(Logger.TAG_CACHE, "Decrease Hit Count : " + entry.key + "(" + entry.hitCount + ")" + ", Size : " + entryList.size());
					continue;
				}
				
				entryList.remove(entry);
				cacheMap.remove(entry.key);
				if (entry.bitmap != null) { 
					entry.bitmap = null;
				}
				
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Removed : " + entry.key + "(" + entry.hitCount + ")" + ", Size : " + entryList.size());
			}
		}
		
		// Reschedules only while entries remain; after that, the next add into the empty cache
		// restarts the cycle.
		if (!empty) {
			cleanupHandler.sendMessageDelayed(cleanupHandler.obtainMessage(), 15000L);
		}
	}
	
	public void addCache(String key, Bitmap image) {
		CacheEntry ce = new CacheEntry();
		ce.key = key;
		ce.bitmap = image;
		ce.expireTime = SystemClock.elapsedRealtime() + defaultExpireMillis;
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CACHE, "Add Bitmap Cache : " + key + ", Size : " + entryList.size());
		
		boolean start;
		synchronized(cacheMap) {
			CacheEntry old = cacheMap.put(key, ce);
			// Replacing a key unlinks the old node, so the list never holds two nodes for one key.
			if (old != null) {
				entryList.remove(old);
			}
			entryList.add(ce);
			
			int sz = entryList.size();
			// One eviction is enough, since an add grows the list by at most one; the head is the
			// entry least recently added, hit or renewed.
			if (sz > maxSize) {
				CacheEntry entry = entryList.getFirst();
				entryList.remove(entry);
				cacheMap.remove(entry.key);
				if (entry.bitmap != null) { 
					entry.bitmap = null;
				}
				
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_CACHE, "Cache Item Overflow : " + entry.key + ", Size : " + sz);
			}
			
			// True only when this add took the cache from empty to one entry; a replacement leaves
			// the size unchanged and the timer already running.
			start = sz == 1 && old == null;
		}
		
		if (start) {
			cleanupHandler.sendMessageDelayed(cleanupHandler.obtainMessage(), 15000L);
		}
	}
	
	public void clearCache() {

		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_RES, "Clear All Bitmap Cache");
		
		synchronized(cacheMap) {
			cacheMap.clear();
			// Walks the nodes through their next links to drop each bitmap reference before the
			// list itself is cleared.
			CacheEntry ce = entryList.getFirst();
			while (ce != null) {
				if (ce.bitmap != null) {
					ce.bitmap = null;
				}
				ce = (CacheEntry) ce.next;
			}
			entryList.clear();
		}
		System.gc();
	}
	
	public Bitmap getCache(String key) {
		
		// Both counts decay by 2% per request, so under steady traffic decayedRequests approaches
		// 1 / 0.02 = 50 and the logged rate weights recent lookups most.
		decayedRequests *= 0.98f;
		decayedHits *= 0.98f;
		decayedRequests += 1.0f;

		CacheEntry ce;
		synchronized(cacheMap) {
			ce = cacheMap.get(key);
			if (ce != null) {
				// A hit renews the entry with the longer hit lifetime and moves it to the end,
				// away from overflow eviction.
				ce.expireTime = SystemClock.elapsedRealtime() + hitExpireMillis;
				ce.hitCount++;
				
				entryList.remove(ce);
				entryList.add(ce);
			}
		}
		
		if (ce == null) {
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_CACHE, "No Bitmap Cache : " + key + ", Size : " + entryList.size() + ", HitRate : " + 100.0f * decayedHits / decayedRequests);
			return null;
		}
		
		decayedHits += 1.0f;
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Hit : " + key + "(" + ce.hitCount + ")" + 
					" ExpireTime : " + (ce.expireTime - SystemClock.elapsedRealtime()) + "ms, Size : " + 
					entryList.size() + ", HitRate : " + 100.0f * decayedHits / decayedRequests);
		
		return ce.bitmap;
	}
	
	public void init() {
		long totalRAM = AppState.getInstance().getTotalRAM();
		// The hit lifetime is twice the default lifetime in both branches.
		if (totalRAM > 2000000L) {
			maxSize = 1200;
			defaultExpireMillis = 45000L;
			hitExpireMillis = 90000L;
		} else {
			maxSize = 800;
			defaultExpireMillis = 30000L;
			hitExpireMillis = 60000L;
		}
	}
}
