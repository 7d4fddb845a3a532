/*
 * Decodes a GIF from a raw resource with GifDecoder and animates it on a background thread. That
 * thread walks the frames in order. For each frame it stores the bitmap in the shared volatile
 * mTmpBitmap, posts mUpdateResults to the main looper to show it, then sleeps for that frame's
 * delay. stopRendering, which also runs on detach, clears mIsPlayingGif so the worker can exit.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.util.GifDecoder
import java.io.InputStream

class GifDecoderView(context: Context, resId: Int, width: Int, height: Int) : AppCompatImageView(context)
{
    @Volatile private var mIsPlayingGif: Boolean = false
    private var mGifDecoder: GifDecoder? = null
    @Volatile private var mTmpBitmap: Bitmap? = null
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on the main thread and reads mTmpBitmap when it runs, not when it was posted. If
     * several posts queue up, each shows the newest frame, and a recycled bitmap is skipped.
     */
    val mUpdateResults: Runnable = Runnable {
        mTmpBitmap?.let {
            if (!it.isRecycled) {
                setImageBitmap(mTmpBitmap)
            }
        }
    }

    var imageWidth: Int = 0
    var imageHeight: Int = 0

    init {
        playGif(resId)
        imageWidth = width
        imageHeight = height
    }

    fun playGif(resId: Int) {
        var stream: InputStream? = null
        try {
            stream = context.resources.openRawResource(resId)
            playGif(stream)
        }
        catch (t: Throwable) {
            t.printStackTrace()
        }
        // This runs whether decoding succeeded or threw, since every Throwable is caught above.
        // GifDecoder.read consumes the stream before the worker thread starts.
        FileUtil.safeCloseInputStream(stream)
    }

    private fun playGif(stream: InputStream) {
        val decoder = GifDecoder()
        decoder.read(stream)

        mIsPlayingGif = true

        Thread {
            var frameCount = decoder.frameCount
            val loopCount = decoder.loopCount

            // loopCount 0 means repeat until rendering is stopped
            var loop = 0
            while (true) {
                for (i in 0 until frameCount) {
                    mTmpBitmap = decoder.getFrame(i)
                    val t = decoder.getDelay(i)
                    mHandler.post(mUpdateResults)
                    try {
                        Thread.sleep(t.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
                // With loopCount 0, loop stays 0, so only mIsPlayingGif can end the loop. With
                // loopCount 2, passes end at loop 1, 2 and 3, so three passes play. The stop flag
                // is checked only after a whole pass.
                if (loopCount != 0)
                    loop++
                if (!mIsPlayingGif || loop > loopCount)
                    break
            }
        }.start()
        mGifDecoder = decoder
    }

    fun stopRendering() {
        mIsPlayingGif = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRendering()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A non-zero size from the constructor replaces normal measuring.
        if (imageWidth == 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else
            setMeasuredDimension(imageWidth, imageHeight)
    }
}
