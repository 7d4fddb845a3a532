/*
 * Loads one image thumbnail on a background thread and shows it in an ImageView when fire runs.
 * The view's tag is set to the item when the command is created. Both the background step and fire
 * compare that tag again, so a view rebound to another item in the meantime is left untouched. A
 * fair semaphore in the companion caps how many thumbnail loads run at once across all instances.
 */
package com.qualavik.multiphotoselector

import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Build
import android.widget.ImageView

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ImageUtil

import java.util.concurrent.Semaphore

class LoadThumbnailCommand(var item: AlbumItem, var imageView: ImageView) : ThreadCommand() {
    companion object {
        /**
         * Decodes a thumbnail through ImageUtil, then rotates it by the item's orientation in
         * degrees. Returns null if decoding fails.
         */
        fun loadThumbnail(albumItem: AlbumItem): Bitmap? {
            val bitmap = ImageUtil.loadThumbnail(
                false,
                albumItem.origId,
                AppInstance.context.contentResolver,
                true)

            if (bitmap != null && albumItem.orientation != 0) {
                // rotate bitmap by orientation
                var w = bitmap.width
                var h = bitmap.height
                var needRotate = true
                // Above SDK P, a bitmap whose shape already fits the orientation is returned
                // unrotated. For example, orientation 90 with a 300x400 bitmap (h > w) is left as
                // is, while a 400x300 bitmap is rotated.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if ((albumItem.orientation == 90 || albumItem.orientation == 270) && h > w) {
                        needRotate = false
                    } else if ((albumItem.orientation == 0 || albumItem.orientation == 180) && w > h) {
                        needRotate = false
                    }
                }

                if (needRotate) {
                    // Maps degrees to the matching Exif constant. Any other value maps to
                    // ORIENTATION_NORMAL.
                    return ImageUtil.rotateBitmap(bitmap,
                        when (albumItem.orientation) {
                            90 -> ExifInterface.ORIENTATION_ROTATE_90
                            180 -> ExifInterface.ORIENTATION_ROTATE_180
                            270 -> ExifInterface.ORIENTATION_ROTATE_270
                            else -> ExifInterface.ORIENTATION_NORMAL
                        })
                }
            }

            return bitmap
        }

        private val MAX_AVAILABLE = 4

        // limits the number of thumbnails loaded at the same time
        private val semaphore = Semaphore(MAX_AVAILABLE, true)
    }

    var thumbnail: Bitmap? = null

    init {
        imageView.tag = item
    }

    override suspend fun handleCommandProc() {
        try {
            semaphore.acquire()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            return
        }

        // If the view has been rebound, the decode is skipped, but the permit is still released so
        // other loads are not blocked.
        if (!isValid()) {
            semaphore.release()
            return
        }

        thumbnail = LoadThumbnailCommand.loadThumbnail(item)
        semaphore.release()
    }

    fun isValid(): Boolean {
        return item == imageView.tag
    }

    override fun fire(): Boolean {
        if (super.fire()) {
            // The tag is checked again because the view may have been rebound while decoding. A
            // null thumbnail still clears the view's image, but only a non-null one is passed to
            // ThumbnailManager.addToCache.
            if (isValid()) {
                item.thumbnail = thumbnail
                imageView.setImageBitmap(thumbnail)
                AnimUtil.fadeInView(imageView, 100)

                if (thumbnail != null) {
                    ThumbnailManager.addToCache(item)
                }
            }

            return true
        } else {
            return false
        }
    }
}
