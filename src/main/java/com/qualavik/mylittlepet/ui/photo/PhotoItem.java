package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;

/**
 * One image of the media store as PhotoListLoadTask reads it; the thumbnail is filled in by
 * ThumbnailLoadTask and dropped by ThumbnailCache.
 */
class PhotoItem {
    long origId;
    String imagePath;
    long date;
    int orientation;
    Bitmap thumbnail;
}
