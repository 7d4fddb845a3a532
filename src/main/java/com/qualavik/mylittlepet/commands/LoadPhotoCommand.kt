/*
 * Decodes each photo URI into a bitmap whose sides are bounded by maxWidthOrHeight, on a
 * background command. When a thumbnail width is given, it also builds a thumbnail. Results are
 * written into the given PhotoStateData entries in place. An entry whose decode returns null is
 * left untouched.
 */
package com.qualavik.mylittlepet.commands

import android.net.Uri
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.data.PhotoStateData

class LoadPhotoCommand(val photoList : Array<PhotoStateData>,
                       val maxWidthOrHeight : Int,
                       val thumbnailWidth : Int,
                       val thumbnailHeight : Int,
                       val maxThumbnailSize : Boolean) : ThreadCommand() {

    override suspend fun handleCommandProc() {
        val context = AppInstance.context
        for (item in photoList) {
            System.gc()
            val uri = Uri.parse(item.uri)
            val bitmap = ImageUtil.decodeBitmapFromUri(context, uri, maxWidthOrHeight, maxWidthOrHeight)
            if (bitmap != null) {
                // A thumbnailWidth of zero or less skips thumbnails, and only the decoded bitmap
                // is stored.
                if (this.thumbnailWidth > 0) {
                    var thumbWidth = thumbnailWidth
                    var thumbHeight = thumbnailHeight
                    // Example: a 200x100 thumbnail (ratio 2) on a 400x400 bitmap (ratio 1). Since
                    // 2 > 1, thumbWidth becomes 400 and thumbHeight becomes 400*100/200 = 200.
                    // Integer division truncates the computed side.
                    if (maxThumbnailSize) {
                        // Crop area keeps the thumbnail's aspect ratio while filling the image as much as possible
                        val imageAspectRatio = bitmap.width.toFloat() / bitmap.height
                        if ((thumbnailWidth.toFloat() / thumbnailHeight) > imageAspectRatio) {
                            thumbWidth = bitmap.width
                            thumbHeight = thumbWidth * thumbnailHeight / thumbnailWidth
                        } else {
                            thumbHeight = bitmap.height
                            thumbWidth = thumbHeight * thumbnailWidth / thumbnailHeight
                        }
                    }
                    val thumbnail = ImageUtil.createThumbnail(bitmap, thumbWidth, thumbHeight)
                    // If thumbnail creation returns null, neither bitmap nor thumbnail is stored,
                    // even though decoding succeeded.
                    if (thumbnail != null) {
                        item.bitmap = bitmap
                        item.thumbnail = thumbnail
                    }
                } else {
                    item.bitmap = bitmap
                }
            }
        }
    }
}
