/*
 * Keeps a string-keyed bitmap cache in a HashMap for lookup and a MyLinkedList ordered by last
 * touch, oldest at the head. init picks the size and expiry limits from total RAM and should run
 * first: until then maxCacheSize is 0, so each add evicts the list head at once. Adding the first
 * item starts a 15-second sweep timer, which reschedules itself while items remain. A sweep drops
 * expired head items, except that items hit at least 10 times get renewed. Both collections change
 * only while holding the cacheMap lock.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Bitmap
import android.os.SystemClock
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.util.MyLinkedList
import com.qualavik.mylittlepet.util.NodeItem

object PetBitmapCache {
    var cacheMap : HashMap<String, CacheItem> = HashMap()
    /**
     * Head is the least recently added or hit item; addCache and getCache move touched items to
     * the tail.
     */
    var cacheList : MyLinkedList<CacheItem> = MyLinkedList()
    var maxCacheSize = 0

    var expireTime = 0L
    var maxExpireTime = 0L

    var delayCommand : Command? = null     // 캐시 청소 명령어임
    /**
     * These are decayed by 0.98 on each request, so the logged hit rate weights recent lookups.
     * With only hits, both approach 1/(1-0.98) = 50.
     */
    var hitCount = 0f
    var reqCount = 0f

    private const val MAX_CACHE_SIZE = 800
    private const val EXPIRE_TIME = 30000L  // 기본값
    private const val MAX_EXPIRE_TIME = 60000L  // 최대값
    private const val CACHE_REMOVE_TIME = 15000L
    private const val LOW_MEMORY_SIZE = 2000000L

    fun init() {
        // Above the threshold every limit is multiplied by 1.5: 1200 items, 45000 ms initial
        // expiry and 90000 ms extended expiry.
        if( AppUtil.getTotalRAM() > LOW_MEMORY_SIZE ) {
            maxCacheSize = MAX_CACHE_SIZE * 3 / 2
            expireTime = EXPIRE_TIME * 3 / 2
            maxExpireTime = MAX_EXPIRE_TIME * 3 / 2
        } else {
            maxCacheSize = MAX_CACHE_SIZE
            expireTime = EXPIRE_TIME
            maxExpireTime = MAX_EXPIRE_TIME
        }
    }

    /**
     * A repeated key replaces the old item and its list node. When the size exceeds maxCacheSize,
     * only the head is evicted; for example, the 801st item with a limit of 800 evicts one entry.
     */
    fun addCache(key : String, bitmap: Bitmap) {
        val item= CacheItem(key, bitmap)
        item.expireTime = SystemClock.elapsedRealtime() + expireTime
        if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Add Bitmap Cache : $key, Size : " + cacheList.size())
        val needTimer = synchronized(cacheMap) {
            val old = cacheMap.put(key, item)
            if (old != null) cacheList.remove(old)
            cacheList.add(item)
            val sz = cacheList.size()
            if (sz > maxCacheSize) {
                val rem = cacheList.getFirst()!!
                cacheList.remove(rem)
                cacheMap.remove(rem.key)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Cache Item Overflow : " + rem.key + ", Size : " + sz)
            }
            // True when the cache has just gone from empty to one item. The timer is needed only
            // then, because the sweep reschedules itself while items remain.
            sz == 1
        }
        if( needTimer ) {
            startRemoveTimer(CACHE_REMOVE_TIME)
        }
    }

    /**
     * Cancels any pending sweep so that only one timer runs; the callback clears the field before
     * sweeping, and the sweep may set a new one.
     */
    private fun startRemoveTimer( delay : Long ) {
        delayCommand?.cancel()
        delayCommand = DelayCommand(delay).listener { command  ->
            delayCommand = null
            handleCacheMessage()
        }.execute()
    }

    /**
     * A hit resets expiry to now plus maxExpireTime, which is longer than the expiry given by
     * addCache, and moves the item to the tail.
     */
    fun getCache(key : String): Bitmap? {
        reqCount *= 0.98f
        hitCount *= 0.98f
        reqCount++
        val found = synchronized(cacheMap) {
            val item = cacheMap[key]
            if (item != null) {
                // 만료 시간 연장
                item.expireTime = SystemClock.elapsedRealtime() + maxExpireTime
                item.hitCount++
                cacheList.remove(item)
                cacheList.add(item)
            }
            item
        }
        if( found == null ) {
            if( Logger.canLog ) Logger.writeLog(Logger.TAG_CACHE, "No Bitmap Cache : " + key + ", Size : " + cacheList.size() + ", HitRate : " + (hitCount * 100f / reqCount))
        } else {
            hitCount++
            if( Logger.canLog ) Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Hit : " + key + "(" + found.hitCount + ") ExpireTime : " + (found.expireTime - SystemClock.elapsedRealtime()) +  "ms, Size : " + cacheList.size() + ", HitRate : " + (hitCount * 100f / reqCount))
            return found.bitmap
        }
        return null
    }

    fun clearCache() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Clear All Bitmap Cache")
        synchronized(cacheMap) {
            cacheMap.clear()
            cacheList.clear()
        }
        System.gc()
    }

    /**
     * The sweep stops at the first unexpired head. Because expiry lengths differ between added and
     * hit items, expired items behind that head wait for a later sweep.
     */
    private fun handleCacheMessage() {
        val now = SystemClock.elapsedRealtime()
        val isEmpty = synchronized(cacheMap) {
            while (true) {
                if (cacheList.isEmpty()) break
                val item = cacheList.getFirst()!!
                if (now <= item.expireTime) break

                // A popular item pays 10 hits for another maxExpireTime period. For example, 23
                // hits survives two expiries (23 to 13 to 3) and is removed at the third unless
                // hit again.
                if( item.hitCount >= 10 ) {
                    item.hitCount -= 10
                    item.expireTime = maxExpireTime + now

                    cacheList.remove(item)
                    cacheList.add(item)

                    if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Decrease Hit Count : " + item.key + "(" + item.hitCount + "), Size : " + cacheList.size())
                } else {
                    cacheList.remove(item)
                    cacheMap.remove(item.key)
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Removed : " + item.key + "(" + item.hitCount + "), Size : " + cacheList.size())
                }
            }
            cacheList.isEmpty()
        }

        // With the cache empty no timer runs; the next addCache that leaves one item starts it
        // again.
        if( !isEmpty ) {
            startRemoveTimer(CACHE_REMOVE_TIME)
        }
    }

    class CacheItem(val key : String, val bitmap : Bitmap) : NodeItem() {
        /**
         * expireTime is an elapsedRealtime deadline in milliseconds, and hitCount counts this
         * item's hits minus any 10-hit renewals.
         */
        var expireTime = 0L
        var hitCount = 0
    }
}
