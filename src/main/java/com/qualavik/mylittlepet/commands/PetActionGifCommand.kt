/*
 * Renders every frame of a pet action onto a 300x300 canvas, together with a logo, a speech
 * balloon and a centred message, and encodes the result as an animated GIF. On Android Q and
 * later, output goes through a media URI opened as a file descriptor; on older versions it goes to
 * a file path. Each failure stage sets its own negative errorCode. Afterwards the streams are
 * closed and any media entry is either deleted or published, depending on errorCode.
 */
package com.qualavik.mylittlepet.commands

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetBitmapCache
import com.qualavik.mylittlepet.util.AnimatedGifEncoder
import java.io.FileOutputStream
import java.io.IOException

class PetActionGifCommand(var petId : String,
                          var action : ObjAction,
                          var message : String) : ThreadCommand() {
    /**
     * Set only on Android Q and later; it stays null on older versions or after an open failure.
     */
    var uri : Uri? = null
    /**
     * Holds a full path on older versions, but only the bare file name after extractFileName on Q
     * and later.
     */
    var filename : String = ""

    override suspend fun handleCommandProc() {
        PetBitmapCache.clearCache()

        val context = AppInstance.context
        filename = Constants.getNewExternalPhotoFilename(true, ".gif")
        var os: FileOutputStream? = null
        var descriptor: ParcelFileDescriptor? = null

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                filename = FileUtil.extractFileName(filename)
                uri = ImageUtil.createMediaUri(context, filename, "HelloPet")
                // A null uri or descriptor throws into the catch below instead of opening a
                // stream.
                descriptor = context.contentResolver.openFileDescriptor(this.uri ?: throw Exception("uri exception"),"w", null)
                os = FileOutputStream(descriptor?.fileDescriptor ?: throw Exception("openFileDescriptor exception"))
            } else {
                os = FileOutputStream(filename)
            }
        } catch (ex : Throwable) {
            ex.printStackTrace()
            errorCode = -1
            uri = null
            os = null
        }

        os?.let {
            val gifEncoder = AnimatedGifEncoder()
            gifEncoder.setDelay(100)
            val ok = gifEncoder.start(it)
            // Error codes: -2 means start failed, -3 means the pet resource is missing or addFrame
            // failed, -4 means finish failed.
            if (!ok) {
                errorCode = -2
                return@let
            }

            val frames = action.frames
            val numFrame = frames.size

            val sz = Point()
            var maxWidth = 0
            var maxHeight = 0
            val petResource = ObjResManager.loadObjResource(context, "pet", petId)
            if (petResource != null) {
                for (i in 0 until numFrame) {
                    if (petResource.getBitmapSizeForFrame(frames[i], sz)) {
                        if (sz.x > maxWidth) {
                            maxWidth = sz.x
                        }
                        if (sz.y > maxHeight) {
                            maxHeight = sz.y
                        }
                    }
                }

                val appIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_small_logo)
                val appSrcRect = Rect(0, 0, appIcon.width, appIcon.height)
                // The logo and balloon keep their natural sizes at fixed offsets: the logo at
                // (143,224) and the balloon at (103,1) on the 300x300 canvas.
                val appDstRect = Rect(143, 224, 143 + appIcon.width, 224 + appIcon.height)

                val msgBg: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_memo_balloon)
                val msgSRect = Rect(0, 0, msgBg.width, msgBg.height)
                val msgDRect = Rect(103, 1, 103 + msgBg.width, 1 + msgBg.height)

                val gifWidth = 300
                val gifHeight = 300
                gifEncoder.setSize(gifWidth, gifHeight)

                val paint = Paint()
                paint.textSize = 17f
                paint.color = Color.parseColor("#333333")

                val r = Rect()

                for (i in 0 until numFrame) {
                    val frame = petResource.getBitmapForFrame(frames[i], false)
                    if (frame == null) {
                        continue
                    }

                    val srcRect = Rect(0, 0, frame.width, frame.height)
                    // Centres the frame on the canvas. For example, a 200x180 frame gives left 50
                    // and top 60. A frame larger than 300 gets a negative offset and is clipped.
                    val left = (gifWidth - frame.width)/2
                    val top = (gifHeight - frame.height)/2
                    val dstRect = Rect(left, top, left + frame.width, top + frame.height)

                    // A failed allocation skips this frame only; encoding continues with the next
                    // one.
                    val bitmap = try {
                        Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.ARGB_8888)
                    } catch (ex : Throwable) {
                        continue
                    }

                    // Draw order is background fill, logo, pet frame, balloon, then text, so later
                    // layers cover earlier ones.
                    bitmap.eraseColor(Color.parseColor("#ffce55"))
                    val canvas = Canvas(bitmap)
                    canvas.drawBitmap(appIcon, appSrcRect, appDstRect, paint)
                    paint.isAntiAlias = true
                    canvas.drawBitmap(frame, srcRect, dstRect, paint)
                    canvas.drawBitmap(msgBg, msgSRect, msgDRect, paint)
                    paint.getTextBounds(message, 0, message.length, r)
                    // Centres the text horizontally on x = 197 with its baseline at y = 66. For
                    // example, text 60 px wide starts at x = 167.
                    canvas.drawText(message, 100f + 97f - r.width() / 2, 66f, paint)
                    // Detaches the canvas from the bitmap before the bitmap is passed to the
                    // encoder.
                    canvas.setBitmap(null)

                    val ok = gifEncoder.addFrame(bitmap)
                    if (!ok) {
                        errorCode = -3
                        // Stops adding frames after the first encoder failure, but finish() is
                        // still called below.
                        break
                    }
                }
                // A failing finish() sets -4, which replaces an earlier -3 from addFrame.
                val ok = gifEncoder.finish()
                if (!ok) {
                    errorCode = -4
                }
            } else {
                // Without a pet resource no frames are written and finish() is never called.
                errorCode = -3
            }
        }
        // The stream and descriptor are closed whether or not encoding ran.
        FileUtil.safeCloseOutputStream(os)
        descriptor?.let {
            try {
                it.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        // The media entry is removed if encoding failed, otherwise it is marked not pending.
        uri?.let {
            // Any negative code from the steps above counts as failure here.
            if (errorCode < 0) {
                context.contentResolver.delete(it, null, null)
                uri = null
            } else {
                ImageUtil.updateMediaPending(context, it, 0)
            }
        }
     }
}
