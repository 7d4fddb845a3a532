/*
 * A process-wide store of up to 200 PhotoItems whose thumbnails are kept, with the least recently
 * used at the front. load shows a cached thumbnail or starts a ThumbnailLoadTask, and that task
 * adds the item here when it finishes.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.widget.ImageView;

import java.util.ArrayList;

public class ThumbnailCache {
    static ThumbnailCache instance;
    final int capacity = 200;

    ArrayList<PhotoItem> entries;
    public ThumbnailCache() {
        entries = new ArrayList<>(capacity);
    }

    public static ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    public void addToCache(PhotoItem item) {
        if (item.thumbnail == null) return;
        int index = entries.indexOf(item);
        if (index != -1) {
            entries.remove(item);
            entries.add(item);
        }
        else {
            if (entries.size() >= capacity) {
                // Eviction nulls the thumbnail on the item itself, so a later load decodes it
                // again.
                PhotoItem remove = entries.remove(0);
                remove.thumbnail = null;
            }
            entries.add(item);
        }
    }

    public void clearCache() {
        for (PhotoItem item: entries) {
            item.thumbnail = null;
        }
        entries.clear();
    }

    public void load(PhotoItem item, ImageView view) {
        int index = entries.indexOf(item);
        if (index != -1) {
            view.setTag(item);
            view.setImageBitmap(item.thumbnail);
            // A hit moves the item to the end, marking it as most recently used.
            entries.remove(item);
            entries.add(item);
        }
        else {
            new ThumbnailLoadTask(item, view).execute();
        }
    }
}
