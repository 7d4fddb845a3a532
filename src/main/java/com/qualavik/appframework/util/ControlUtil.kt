/*
 * Sets compound drawables on TextViews, inflates layouts with one retry after memory runs out,
 * fits text into a width, and builds layout parameters for overlay windows. The text-fitting
 * methods set the text or size, remeasure through DisplayUtil.getViewSize, and repeat until the
 * measured width fits. Both getSystemWindowLayoutParams overloads pick the window type through
 * getLayoutFlag and call disablePosAnimation, then place the window at x and y from the top-left
 * corner. The object keeps no state.
 */
package com.qualavik.appframework.util

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

@Suppress("MemberVisibilityCanBePrivate", "UNUSED_VARIABLE", "UNUSED_CHANGED_VALUE", "WeakerAccess", "unused")
object ControlUtil {
    /**
     * setCompoundDrawables needs the drawable's bounds to be set already, so they are set to its
     * intrinsic size first. Each call replaces all four sides, so drawables on the other sides are
     * cleared. resId 0 clears everything; a resource that ImageUtil cannot load leaves the
     * TextView unchanged.
     */
    fun setTextViewDrawable(context: Context, tv: TextView, resId: Int, isLeft: Boolean) {
        if (resId == 0) {
            tv.setCompoundDrawables(null, null, null, null)
        } else {
            val drawable = ImageUtil.getDrawable(context,resId) ?: return

            val size = drawable!!.intrinsicHeight
            drawable!!.setBounds(0, 0, drawable!!.intrinsicWidth,size)
            if (isLeft) {
                tv.setCompoundDrawables(drawable, null, null, null)
            } else {
                tv.setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    /**
     * Same steps on the top or bottom edge; a call with a drawable also clears the left and right
     * drawables.
     */
    fun setTextViewVerticalDrawable(context: Context, tv: TextView, resId: Int, isTop: Boolean) {
        if (resId == 0) {
            tv.setCompoundDrawables(null, null, null, null)
        } else {
            val drawable = ImageUtil.getDrawable(context,resId) ?: return

            val size = drawable!!.intrinsicHeight
            drawable!!.setBounds(0, 0, drawable!!.intrinsicWidth,size)
            if (isTop) {
                tv.setCompoundDrawables(null, drawable, null, null)
            } else {
                tv.setCompoundDrawables(null, null, null, drawable)
            }
        }
    }

    /**
     * Null clears all four sides; context is not used.
     */
    fun setTextViewDrawable(context: Context, tv: TextView, drawable: Drawable?, isLeft: Boolean) {
        if (drawable == null) {
            tv.setCompoundDrawables(null, null, null, null)
        } else {
            val size = drawable!!.intrinsicHeight
            drawable!!.setBounds(0, 0, drawable!!.intrinsicWidth,size)
            if (isLeft) {
                tv.setCompoundDrawables(drawable, null, null, null)
            } else {
                tv.setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    /**
     * The TextView is found by id under parent. In this overload a drawable that ImageUtil cannot
     * load throws from !!, and a view of another type fails the cast.
     */
    fun setTextViewDrawable(context: Context,parent: View, controlId: Int, resId: Int, isLeft: Boolean) {
        val tv = parent.findViewById<View>(controlId) as TextView
        if (resId == 0) {
            tv.setCompoundDrawables(null, null, null, null)
        } else {
            val drawable = ImageUtil.getDrawable(context,resId)!!

            val size = drawable.intrinsicHeight
            drawable.setBounds(0, 0, drawable.intrinsicWidth,size)
            if (isLeft) {
                tv.setCompoundDrawables(drawable, null, null, null)
            } else {
                tv.setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    /**
     * Inflates without attaching to vg, which only supplies layout parameters. On OutOfMemoryError
     * it requests a garbage collection and tries once more; a second OutOfMemoryError propagates
     * to the caller.
     */
    fun safeInflate(context: Context?, resId:Int, vg:ViewGroup?):View {
        var view:View?
        try {
            view = LayoutInflater.from(context).inflate(resId,vg,false)
        }catch(e: OutOfMemoryError) {
            System.gc()
            view=LayoutInflater.from(context).inflate(resId,vg,false)
        }

        return view!!
    }

    /**
     * Same single retry as the Context overload, using the caller's inflater.
     */
    fun safeInflate(inflater: LayoutInflater, resId:Int, vg:ViewGroup?):View {
        var view:View?
        try {
            view = inflater.inflate(resId,vg,false)
        }catch(e: OutOfMemoryError) {
            System.gc()
            view=inflater.inflate(resId,vg,false)
        }

        return view!!
    }

    // TextView의 내용을 추적해서 유한폭 내에서 내용을 지정하기 위해 폰트의 크기를 조절
    fun adjustTextViewFontSize(tv: TextView, sizeDP: Float, maxWidth: Int) {
        // Each call starts again from sizeDP, so a view shrunk by an earlier call can grow back.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDP)
        var ftSize = sizeDP

        var pt = DisplayUtil.getViewSize(tv)
        // Shrinks in 0.5 dp steps, e.g. 14 → 13.5 → 13, until the measured width is within
        // maxWidth or the size cannot shrink by another step and stay above zero.
        while (pt.x > maxWidth && ftSize > 0.5f) {
            ftSize -= 0.5f
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ftSize)
            pt = DisplayUtil.getViewSize(tv)
        }
    }

    // TextView의 내용이 유한폭 내에 놓이도록 하기 위해 "..." 표시 추가:
    fun adjustTextViewWithEllipsis(tv: TextView, maxWidth: Int) {
        val pt = DisplayUtil.getViewSize(tv)

        // A width below maxWidth leaves the text unchanged; a width exactly equal to maxWidth
        // still enters the loop.
        if (pt.x < maxWidth) return

        val origText = tv.text.toString()
        var txtLen = origText.length
        // The full text with "..." is tried first, then one character is dropped from the end per
        // step, e.g. "Hello..." → "Hell..." → "Hel...", until it fits. Once every character is
        // gone, the loop stops and "..." stays alone even if it is still too wide.
        tv.text = origText + "..."
        var pt1 = DisplayUtil.getViewSize(tv)
        while (pt1.x > maxWidth) {
            if (txtLen == 0) break
            tv.text = origText.substring(0, --txtLen) + "..."
            pt1 = DisplayUtil.getViewSize(tv)
        }
    }

    @Suppress("DEPRECATION")
    fun getLayoutFlag(isPhoneType: Boolean): Int{
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; on earlier versions isPhoneType
        // chooses between TYPE_PHONE and TYPE_SYSTEM_OVERLAY.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else if(isPhoneType) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
    }

    fun getSystemWindowLayoutParams(x: Int, y: Int, blockTouch: Boolean, isPhoneType: Boolean): WindowManager.LayoutParams {
        val layoutFlag = this.getLayoutFlag(isPhoneType)

        // Touches are received only when the window is phone type and blockTouch is false. With
        // isPhoneType false, FLAG_NOT_TOUCHABLE is always added, whatever blockTouch says.
        val touchFlag = if(isPhoneType && !blockTouch) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        val retVal = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or touchFlag,
            PixelFormat.TRANSLUCENT)
        disablePosAnimation(retVal)
        // TOP and LEFT share no bits, so the sum equals their bitwise or, and x and y become
        // offsets from the top-left corner.
        retVal.gravity = Gravity.TOP+Gravity.LEFT
        retVal.x = x
        retVal.y = y

        return retVal
    }

    /**
     * Same as the other overload, but with an explicit width and height instead of WRAP_CONTENT.
     */
    fun getSystemWindowLayoutParams(x: Int, y: Int, width: Int,height: Int,blockTouch: Boolean, isPhoneType: Boolean): WindowManager.LayoutParams {
        val layoutFlag = this.getLayoutFlag(isPhoneType)

        val touchFlag = if(isPhoneType && !blockTouch) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        val retVal = WindowManager.LayoutParams(
            width,
            height,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or touchFlag,
            PixelFormat.TRANSLUCENT)
        disablePosAnimation(retVal)
        retVal.gravity = Gravity.TOP+Gravity.LEFT
        retVal.x = x
        retVal.y = y

        return retVal
    }

    // Sets a hidden private flag through reflection; failures are ignored
    fun disablePosAnimation(wp: WindowManager.LayoutParams) {
        try {
            val clazz = Class.forName("android.view.WindowManager\$LayoutParams")
            val privateFlags = clazz.getField("privateFlags")
            // The flag is a static field, so the wp passed to its getInt is ignored. The flag is
            // OR-ed into the current privateFlags, which keeps any private flags already set.
            // Where either field does not exist, the exception is swallowed and wp keeps its move
            // animation.
            val noMoveAnimation = clazz.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION")
            privateFlags.setInt(
                wp,
                privateFlags.getInt(wp) or noMoveAnimation.getInt(wp)
            )
        } catch (ignored: Exception) {
        }
    }
}
