/*
 * Keeps up to 200 AlbumItems whose thumbnail bitmaps stay in memory, ordered from least to most
 * recently used. load shows a cached bitmap and moves that item to the end; otherwise it runs
 * LoadThumbnailCommand. addToCache ignores items without a thumbnail. When the list is full, it
 * evicts the front item and nulls that item's bitmap.
 */
package com.qualavik.multiphotoselector

import android.widget.ImageView

object ThumbnailManager {
    private const val MAX_SIZE = 200
    // Most recently used items are kept at the end of the list
    private val _thumbnailCache = ArrayList<AlbumItem>(MAX_SIZE)

    fun load(item:AlbumItem, imageView:ImageView) {
        val cachedIdx = _thumbnailCache.indexOf(item)
        if(cachedIdx != -1) {
            imageView.tag = item
            imageView.setImageBitmap(item.thumbnail)
            _thumbnailCache.remove(item)
            _thumbnailCache.add(item)
        } else {
            val cmd = LoadThumbnailCommand(item, imageView)
            cmd.execute()
        }
    }

    fun addToCache(item:AlbumItem) {
        if(item.thumbnail == null)
            return

        val cachedIdx = _thumbnailCache.indexOf(item)
        if(cachedIdx != -1) {
            _thumbnailCache.remove(item)
            _thumbnailCache.add(item)
        } else {
            if(_thumbnailCache.size >= MAX_SIZE) {
                val oldItem = _thumbnailCache.removeAt(0)
                oldItem.thumbnail = null
            }
            _thumbnailCache.add(item)
        }
    }

    fun clearCache() {
        // Nulls each cached bitmap before emptying the list, so no item keeps one afterward.
        _thumbnailCache.map { it.thumbnail = null }
        _thumbnailCache.clear()
    }
}
