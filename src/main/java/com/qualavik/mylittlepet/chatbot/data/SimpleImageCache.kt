/*
 * A least-recently-used bitmap cache keyed by URL. A list keeps the items from newest to oldest,
 * and a map finds them by URL. Both methods are synchronized on the instance, so the list and the
 * map change together.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.graphics.Bitmap

class SimpleImageCache(var maxCount : Int) {

    inner class CacheItem(val imageUrl : String, var bitmap : Bitmap)

    /**
     * The list and the map always hold the same items. Index 0 is the item used most recently.
     */
    var cacheList = ArrayList<CacheItem>()
    var cacheMap = HashMap<String,CacheItem>()

    @Synchronized
    fun addCache(url : String, bitmap : Bitmap) {
        var item = cacheMap.get(url)
        if (item == null) {
            item = CacheItem(url, bitmap)
            cacheList.add(0, item)
            cacheMap.put(url, item)

            // max count 초과시 하나씩 remove
            while (cacheList.size > maxCount) {
                val removed = cacheList.removeAt(cacheList.size-1)
                cacheMap.remove(removed.imageUrl)
            }

        } else {
            // Replacing an existing entry keeps the size the same, so nothing is evicted.
            item.bitmap = bitmap
            // 맨 앞으로..
            cacheList.remove(item)
            cacheList.add(0, item)
        }
    }

    @Synchronized
    fun getCache(url : String) : Bitmap? {
        val item = cacheMap.get(url)
        item?.let {
            // 맨 앞으로..
            cacheList.remove(item)
            cacheList.add(0, item)
            return item.bitmap
        }

        return null
    }
}
