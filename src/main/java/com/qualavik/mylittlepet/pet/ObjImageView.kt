/*
 * Draws one bitmap filling the view: stretched, mirrored horizontally, or tiled through a
 * repeating shader. setImageBitmap stores the bitmap and mode, sets the source rectangle and
 * shader, then invalidates. onDraw draws from that state. If the stored bitmap has been recycled,
 * onDraw asks the listener for a replacement and rebuilds the rectangle and shader before drawing.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.qualavik.appframework.util.Logger
import java.lang.ref.WeakReference

/**
 * Pet Image를 나타내는 View.
 */

class ObjImageView : View
{
    interface OnNeedObjImageBitmap {
        fun onNeedObjImageBitmap(): Bitmap?
    }

    constructor(context: Context) : super(context) {
        initControl()
    }
    constructor(context: Context, attrs : AttributeSet) : super(context, attrs) {
        initControl()
    }

    var bitmap: Bitmap? = null
    var isReverse = false
    var needRecycle = false
    var usePattern = false
    // Held weakly, so the view does not keep the supplier alive; once it is collected, get() gives
    // null and no replacement arrives.
    var listener: WeakReference<OnNeedObjImageBitmap>? = null
    var srcRect: Rect = Rect()
    var dstRect: Rect = Rect()
    var p: Paint = Paint()
    // Read only when a shader is built, so a new value takes effect at the next setImageBitmap or
    // bitmap replacement.
    var patternScale = 1.0f
    var m = Matrix()

    fun setListener(listener: OnNeedObjImageBitmap) {
        this.listener = WeakReference(listener)
    }

    private fun initControl() {
        p.isAntiAlias = false
        p.isFilterBitmap = true
        p.isDither = true
    }

    // Only drops the reference, and only if the previous setImageBitmap call passed needRecycle
    // true.
    private fun recycleBitmap() {
        if (needRecycle) {
            if (bitmap != null) {
                bitmap = null
            }
            needRecycle = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (bitmap == null || bitmap!!.isRecycled) {
            // A null bitmap is never replaced, only a recycled one; a null answer keeps the
            // recycled bitmap, so the check below skips drawing.
            if (bitmap != null) {
                bitmap = listener!!.get()?.onNeedObjImageBitmap() ?: bitmap
                val fresh = bitmap!!
                if (!fresh.isRecycled) {
                    srcRect.set(0, 0, fresh.width, fresh.height)
                    if (usePattern) {
                        val bs = BitmapShader(fresh, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                        m.setScale(patternScale, patternScale)
                        bs.setLocalMatrix(m)
                        p.shader = bs
                        p.color = Color.WHITE
                    }
                }
            }

            if (bitmap == null || bitmap!!.isRecycled) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_CACHE, "ObjImageView No Bitmap!!")
                }
                return
            }
        }
        val w = width
        val h = height
        dstRect.set(0, 0, w, h)

        if (usePattern) {
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        } else {
            if (isReverse) {
                val w2 = w.toFloat()
                // Negating the x scale and shifting right by the view width mirrors the image:
                // with a 100-wide source in a 200-wide view the scale is -2, so source x 0 lands
                // at 200 and x 100 at 0.
                m.setScale(-w2 / srcRect.width(), h.toFloat() / srcRect.height())
                m.postTranslate(w2, 0f)
                canvas.drawBitmap(bitmap!!, m, p)
            } else {
                canvas.drawBitmap(bitmap!!, srcRect, dstRect, p)
            }
        }
    }

    fun setImageBitmap(bitmap: Bitmap?, isReverse: Boolean, usePattern : Boolean, needRecycle: Boolean) {
        // With the same bitmap and direction the call returns early, so a change only to
        // usePattern or needRecycle does not apply.
        if (this.bitmap == bitmap && this.isReverse == isReverse)
            return

        recycleBitmap()

        this.needRecycle = needRecycle
        this.bitmap = bitmap
        this.isReverse = isReverse
        this.usePattern = usePattern

        if (bitmap != null) {
            srcRect.set(0, 0, bitmap.width, bitmap.height)
        }

        if (usePattern && bitmap != null) {
            val bs = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            m.setScale(patternScale, patternScale)
            bs.setLocalMatrix(m)
            p.shader = bs
            p.color = Color.WHITE
        } else {
            p.shader = null
        }

        invalidate()
    }
}
