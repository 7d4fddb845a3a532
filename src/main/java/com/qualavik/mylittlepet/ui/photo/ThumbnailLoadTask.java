/*
 * Decodes one photo's thumbnail in handleCommand, rotating it by the stored orientation, then in
 * Fire shows it in the target view and caches it. The view is tagged with the item at
 * construction. A recycled view rebound to another item gets a new tag, so both steps check the
 * tag and drop stale work.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;

import app.command.ThreadCommand;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.AppState;

import com.qualavik.appframework.util.ImageUtil;

import java.util.concurrent.Semaphore;

public class ThumbnailLoadTask extends ThreadCommand {
    /**
     * This fair semaphore is shared by all tasks and lets at most four decodes run at once.
     */
    static final Semaphore decodeLimiter = new Semaphore(4, true);
    PhotoItem item;
    ImageView target;
    Bitmap bitmap;

    public ThumbnailLoadTask(PhotoItem item, ImageView target) {
        this.item = item;
        this.target = target;
        target.setTag(item);
    }

    @Override
    public void Fire() {
        if (isTargetCurrent()) {
            item.thumbnail = bitmap;
            target.setImageBitmap(bitmap);
            ViewAnimationHelper.fadeInView(target, 100L);
            if (bitmap != null) {
                ThumbnailCache.getInstance().addToCache(item);
            }
        }
        super.Fire();
    }

    boolean isTargetCurrent() {
        return item == target.getTag();
    }

    @Override
    public void handleCommand() {
        try {
            decodeLimiter.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        // The view may have been rebound while this task waited for a permit. In that case the
        // decode is skipped and the permit returned.
        if (!isTargetCurrent()) {
            decodeLimiter.release();
            return;
        }
        Bitmap source = ImageUtil.INSTANCE.loadThumbnail(false, item.origId, AppState.getInstance().getContext().getContentResolver(), true);
        if (source != null) {
            int width = source.getWidth();
            int height = source.getHeight();
            int angle = 1;
            int ori = item.orientation;
            // rotate unless the thumbnail already has the orientation applied
            if (Build.VERSION.SDK_INT <= 28 || ((ori != 90 && ori != 270) || height <= width) && ((ori != 0 && ori != 180) || width <= height)) {
                if (ori == 90) angle = 6;
                else if (ori == 180) angle = 3;
                else if (ori == 270) angle = 8;
                bitmap = ImageUtil.INSTANCE.rotateBitmap(source, angle);
            }
            else {
                bitmap = source;
            }
        }
        decodeLimiter.release();
    }
}
