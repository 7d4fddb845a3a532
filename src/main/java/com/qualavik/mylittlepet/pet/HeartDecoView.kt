/*
 * A tappable heart drawn centered just above the deco control, kept in a shared list while
 * attached to a window. setHeartCount builds the heart data, fixes an expiry time and starts a 500
 * ms poll. Each poll, onCommandCompleted, fades the heart during its last five seconds and hides
 * it at expiry. A tap credits the heart through HeartManager, stops the poll, plays the touch
 * animation and hides the view one second later. initControls must run before measuring or
 * placement because ptSize is set there, and setHeartCount must run before heartInfo is read.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.SoundManager

/**
 * HeartDecoView
 * 펫 위에 표시되어 터치하면 하트를 받는 Deco Control
 */
class HeartDecoView(context: Context, isDesktopMode:Boolean, decoControl: IDecoControl) : BaseDecoView(context, isDesktopMode, decoControl) {
    companion object {
        /**
         * Filled by onAttachedToWindow and emptied by onDetachedFromWindow, so getShowingHeart
         * counts only hearts currently in a window.
         */
        var showingHeartViews = ArrayList<HeartDecoView>()
        fun getShowingHeart(heartType: String): Int {
            var count = 0
            for (decoView in showingHeartViews) {
                // heartInfo is lateinit, so this throws for an attached view whose setHeartCount
                // has not run yet.
                if (heartType == decoView.heartInfo.type) count++
            }
            return count
        }
    }

    override fun getDecoViewType(): DecoViewType { return DecoViewType.Heart }

    override fun calcDecoViewBounds(bgWidth:Int, bgHeight:Int): Rect {
        val decoBarBound = decoControl!!.getDecoControlBounds()
        val ctr = decoBarBound.centerX()
        // 하트는 Deco Control 위쪽 가운데에 위치
        bounds.set(ctr - ptSize!!.x / 2, (decoBarBound.top - ptSize!!.y), ctr - ptSize!!.x / 2 + ptSize!!.x, decoBarBound.top)
        return bounds
    }

    /**
     * 하트 View Initialize
     */
    override fun initControls(): Boolean {
        val iv = ImageView(context)
        contentView = iv
        addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        iv.setImageResource(R.drawable.heart_bounce_anim)
        (iv.drawable as AnimationDrawable).start()
        // This size is taken from the animation's drawable and drives both onMeasure and
        // calcDecoViewBounds, which throw on null if called before initControls.
        ptSize = DisplayUtil.getViewSize(iv)

        if (!isDesktopMode) {
            SoundManager.playSound(null, "[heart_show.ogg]", 0L)
        }
        iv.isSoundEffectsEnabled = false
        iv.setOnClickListener {
            // Disabling the image stops a second tap from crediting the same heart again during
            // the touch animation.
            heartView!!.isEnabled = false
            if (!isDesktopMode) {
                SoundManager.playSound(null, "[heart_vanish.ogg]", 0L)
            }
            HeartManager.addHeart(heartInfo, true)
            startTapAnim()
        }
        heartView = iv
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(ptSize!!.x, ptSize!!.y)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showingHeartViews.add(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        showingHeartViews.remove(this)
    }

    override fun hide() {
        // Cancels both timers so neither the expiry poll nor the tap delay calls back into a
        // hidden view.
        cancelHideTimer()
        tapTimer?.run {
            tapTimer = null
            cancel()
        }
        super.hide()
    }

    private var ptSize: Point? = null
    lateinit var heartInfo: AddHeartInfo
    private var heartCount = 0
    private var heartView: ImageView? = null
    var expireTime = 0L
        private set
    fun setHeartCount(heartType: String, count: Int, petId:String, petUid:String, duration:Long, expireTime:Long, friendUid:String) {
        heartCount = count
        heartInfo = AddHeartInfo(count, heartType, petId, petUid, friendUid)
        // A zero expireTime means none was given: expiry becomes now plus duration, or 30 seconds
        // when duration is also zero. A nonzero value is used as an elapsedRealtime timestamp.
        this.expireTime = if (expireTime == 0L) {
            val hideDuration = if (duration == 0L) 30_000L else duration
            SystemClock.elapsedRealtime() + hideDuration
        } else expireTime
        startHideTimer()
    }

    private var hideTimer: Command? = null
    fun startHideTimer() {
        cancelHideTimer()
        // Re-armed by onCommandCompleted, so expiry is checked every half second instead of by one
        // long delay, which lets the fade update as time passes.
        hideTimer = DelayCommand(500L).listener {
            hideTimer = null
            onCommandCompleted()
        }.execute()
    }
    fun cancelHideTimer() {
        hideTimer?.run {
            hideTimer = null
            cancel()
        }
    }

    override fun isTouchable() : Boolean { return true }


    private var heartAlpha = 1f
    override fun getContentAlpha(): Float {
        return if (isControlHidden) 0f else heartAlpha
    }

    fun onCommandCompleted() {
        val diff = expireTime - SystemClock.elapsedRealtime()
        if (diff <= 0) {
            hide()
            return
        }
        if (diff < 5000) {
            // In the last five seconds alpha drops from full to 0.5, then falls linearly to 0. For
            // example, 2500 ms left gives 0.25.
            heartAlpha = 0.5f * diff / 5000
            heartView!!.alpha = getContentAlpha()
        }
        startHideTimer()
    }

    private var tapTimer: Command? = null
    fun startTapAnim() {
        // Stops the expiry poll so the heart cannot fade or hide partway through the touch
        // animation, and restores full alpha.
        cancelHideTimer()
        heartAlpha = 1f
        heartView!!.alpha = getContentAlpha()
        heartView!!.setImageResource(R.drawable.heart_touch_anim)
        (heartView!!.drawable as AnimationDrawable).start()
        tapTimer = DelayCommand(1000L).listener {
            tapTimer = null
            hide()
        }.execute()
    }
}
