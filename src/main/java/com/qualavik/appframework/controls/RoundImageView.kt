/*
 * Clips an image to a circle or a rounded rectangle. Each draw renders the normal ImageView output
 * into an off-screen bitmap, draws the shape into a second bitmap, and composites the image over
 * it with SRC_IN, so only pixels inside the shape survive. The result is drawn to the real canvas.
 * The circle mode takes precedence over the radius, and if either bitmap cannot be allocated the
 * image is drawn unclipped.
 */
package com.qualavik.appframework.controls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

import com.qualavik.appframework.R

class RoundImageView : ImageView {
    /**
     * shapePaint draws the mask shape and the final bitmap; contentPaint's SRC_IN mode keeps image
     * pixels only where the shape is already opaque.
     */
    private val shapePaint : Paint = Paint()
    private val contentPaint : Paint = Paint()
    /**
     * Radii are in pixels; the XML path sets both from the single radius attribute.
     */
    var radiusX : Int = 0
    var radiusY : Int = 0
    var isAsCircle : Boolean = false

    constructor(context: Context?) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if(attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            radiusX = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_radius, 0);
            radiusY = radiusX
            isAsCircle = typedArray.getBoolean(R.styleable.RoundImageView_asCircle, false)
            typedArray.recycle();
        }

        initPaint()
    }

    private fun initPaint() {
        shapePaint.isAntiAlias = true
        shapePaint.isFilterBitmap = true
        shapePaint.isDither = true

        contentPaint.isAntiAlias = true
        contentPaint.isFilterBitmap = true
        contentPaint.isDither = true
        contentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    /**
     * The view is not invalidated, so the new radius shows on the next draw.
     */
    fun setRadius(nRadius : Int) {
        radiusX = nRadius
        radiusY = nRadius
    }

    /**
     * After an OutOfMemoryError it runs System.gc() and retries once; a second failure or any
     * other error returns null.
     */
    private fun createBitmap(width: Int, height: Int): Bitmap? {
        return try {
            try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                System.gc()
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

        } catch (e: Throwable) {
            null
        }
    }
    
    override fun onDraw(canvas: Canvas) {

        try {
            val wx = width.toFloat()
            // Zero-sized views return early, since Bitmap.createBitmap rejects zero dimensions.
            if(wx == 0.toFloat())
                return

            val hx = height.toFloat()
            if(hx == 0.toFloat())
                return

            if (this.isAsCircle) {
                val bmp1 = createBitmap(wx.toInt(), hx.toInt())
                if(bmp1 == null) {
                    super.onDraw(canvas)
                    return
                }

                val c1 = Canvas(bmp1)
                // The image is drawn with its normal scaling into bmp1, which becomes the content
                // layer.
                super.onDraw(c1)

                val bmp2 = createBitmap(wx.toInt(), hx.toInt())
                if(bmp2 == null) {
                    bmp1.recycle()
                    super.onDraw(canvas)
                    return
                }

                // The same Canvas is retargeted to bmp2 to build the mask.
                c1.setBitmap(bmp2)
                // The radius is half the width only: in a 200x100 view the circle has radius 100,
                // centered at (100,50), so it reaches past the top and bottom edges.
                val r = wx / 2
                c1.drawCircle(wx / 2, hx / 2, r, shapePaint)
                c1.drawBitmap(bmp1, 0f, 0f, contentPaint)
                canvas.drawBitmap(bmp2, 0f, 0f, shapePaint)

                // Both bitmaps are freed after every draw; new ones are allocated each frame.
                bmp1.recycle()
                bmp2.recycle()
            } else if (this.radiusX > 0) {
                val bmp1 = createBitmap(wx.toInt(), hx.toInt())
                if(bmp1 == null) {
                    super.onDraw(canvas)
                    return
                }

                val c1 = Canvas(bmp1)
                super.onDraw(c1)

                val bmp2 = createBitmap(wx.toInt(), hx.toInt())
                if(bmp2 == null) {
                    bmp1.recycle()
                    super.onDraw(canvas)
                    return
                }

                c1.setBitmap(bmp2)
                // radiusX and radiusY give the corner ellipse, e.g. 16 and 16 give round 16px
                // corners.
                c1.drawRoundRect(RectF(0.toFloat(), 0.toFloat(), wx, hx), this.radiusX.toFloat(), this.radiusY.toFloat(), shapePaint)
                c1.drawBitmap(bmp1, 0f, 0f, contentPaint)

                canvas.drawBitmap(bmp2, 0f, 0f, shapePaint)

                bmp1.recycle()
                bmp2.recycle()
            }
            else {
                // No circle and no radius means plain ImageView drawing.
                super.onDraw(canvas)
            }
        }
        catch(_: Throwable) {
        }
    }
}
