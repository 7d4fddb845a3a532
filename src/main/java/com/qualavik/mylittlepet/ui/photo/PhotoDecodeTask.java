/*
 * Decodes each photo in the array at the given sample size as a background command and can also
 * make a second, size-bounded bitmap from it. Both results are written back into the same
 * PhotoStateData objects, so the caller reads them through getPhotoList once the task completes.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.command.ThreadCommand;

import com.qualavik.mylittlepet.manager.AppState;

import com.qualavik.appframework.util.ImageUtil;
import util.BitmapUtils;

public class PhotoDecodeTask extends ThreadCommand {
    PhotoStateData[] photos;
    boolean keepRatio;
    int maxWidth, maxHeight;
    int sampleSize;

    public PhotoDecodeTask(PhotoStateData[] photos, int sampleSize, int maxWidth, int maxHeight, boolean keepRatio) {
        this.photos = photos;
        this.sampleSize = sampleSize;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.keepRatio = keepRatio;
    }

    public PhotoStateData[] getPhotoList() {
        return photos;
    }

    @Override
    public void handleCommand() {
        Context context = AppState.getInstance().getContext();
        for (PhotoStateData photo: photos) {
            System.gc();
            Bitmap bm = BitmapUtils.decodeBitmapFromUri(context, Uri.parse(photo.getUri()), sampleSize);
            // A photo that fails to decode is skipped and keeps whatever bitmaps it already had.
            if (bm == null) continue;
            // A maxWidth of zero or less means no thumbnail is made: only the decoded bitmap is
            // stored, with a null thumbnail.
            if (maxWidth > 0) {
                int tw = maxWidth;
                int th = maxHeight;
                // The target keeps the max box's aspect ratio but is sized from the image. For a
                // 1000x2000 image and a 400x300 box the box is wider, so tw=1000 and
                // th=300*1000/400=750. For a 2000x1000 image, th=1000 and tw=400*1000/300=1333.
                if (keepRatio) {
                    float ratio = (float)bm.getWidth() / bm.getHeight();
                    float maxRatio = (float)maxWidth / maxHeight;
                    if (maxRatio > ratio) {
                        tw = bm.getWidth();
                        th = maxHeight * tw / maxWidth;
                    }
                    else {
                        th = bm.getHeight();
                        tw = maxWidth * th / maxHeight;
                    }
                }
                Bitmap tb = ImageUtil.INSTANCE.createThumbnail(bm, tw, th);
                // If no thumbnail comes back, the photo is left untouched, including its decoded
                // bitmap.
                if (tb != null) {
                    photo.updateBitmaps(bm, tb);
                }
            }
            else {
                photo.updateBitmaps(bm, null);
            }
        }
    }
}
