/*
 * Shows short-lived notification overlays as system windows near the top of the screen, at most
 * ten at a time. A companion slot array tracks live views. showNotiMessage claims the first free
 * slot, builds the view and attaches it to the window manager. The view frees its own slot once
 * its animation ends and it has been removed. Each view fades in over 1 s, starts fading out at 4
 * s, is fully transparent at 5 s, and is removed 100 ms after that.
 */
package com.qualavik.mylittlepet.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.util.setTextView

class OnScreenNotiView(context: Context) : FrameLayout(context) {
    companion object {
        private const val NOTI_WIDTH = 280f
        private const val MAX_NOTI_COUNT = 10

        /**
         * Slot table shared by all views, where a null entry is a free slot. Slots are filled when
         * a notification is shown and emptied in delayedRemove or when addView fails.
         */
        var notiArray = arrayOfNulls<OnScreenNotiView>(MAX_NOTI_COUNT)

        // petId == null : default noti pet icon
        fun showNotiMessage(context: Context, petId: String?, message: String) {
            AnalyticsManager.reportEvent("on_screen_noti", null)

            // When all ten slots are busy, the message is dropped silently, although the analytics
            // event above has already been reported.
            val idx = getAvailableIndex()
            if (idx == -1) return

            val view = OnScreenNotiView(context)
            view.init(petId, message)
            // The slot is claimed before addView, so the next call picks a different index; it is
            // released below if attaching fails.
            notiArray[idx] = view
            view.locIndex = idx

            // The window is placed 65 dp below the top edge and centered horizontally.
            val topY = 65f.getDp2px()
            val winParams = ControlUtil.getSystemWindowLayoutParams(0, topY, true, true)
            winParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                wm.addView(view, winParams)
            } catch (e: Throwable) {
                // the view was never shown, so release its slot
                notiArray[idx] = null
            }
        }

        /**
         * Behaves like the overload above with petId null, so the default pet icon is always
         * shown.
         */
        fun showNotiMessage(context: Context, message: String) {
            AnalyticsManager.reportEvent("on_screen_noti", null)

            val idx = getAvailableIndex()
            if (idx == -1) return

            val view = OnScreenNotiView(context)
            view.init(null, message)
            notiArray[idx] = view
            view.locIndex = idx

            val topY = 65f.getDp2px()
            val winParams = ControlUtil.getSystemWindowLayoutParams(0, topY, true, true)
            winParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                wm.addView(view, winParams)
            } catch (e: Throwable) {
                // the view was never shown, so release its slot
                notiArray[idx] = null
            }
        }

        /**
         * Linear scan that returns the lowest free index, or -1 when every slot is taken.
         */
        fun getAvailableIndex(): Int {
            for (i in 0 until MAX_NOTI_COUNT) {
                if (notiArray[i] == null) return i
            }
            return -1
        }
    }

    private val contentView: View
    /**
     * This view's index in notiArray. The caller sets it right after init, and it is read only in
     * delayedRemove, which runs after the animation ends.
     */
    private var locIndex = 0


    init {
        contentView = ControlUtil.safeInflate(context, R.layout.view_friend_noti, null)

        // The content is fixed at 280 dp wide and wraps its height.
        addView(contentView, LayoutParams(NOTI_WIDTH.getDp2px(), LayoutParams.WRAP_CONTENT))
    }

    fun init(petId: String?, message: String) {
        // set pet image
        val imgView = findViewById<ImageView>(R.id.pet_control)
        var bmp: Bitmap? = null
        // Falls back to the bundled icon when petId is null, when the pet resource cannot be
        // loaded, or when its stand image is missing.
        val petInfo = if (petId != null) ObjResManager.loadObjResource(context, "pet", petId) else null
        if (petInfo != null) {
            bmp = ObjResManager.loadPetImage(context, petInfo, "stand", false)
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(resources, R.drawable.icon_noti_pet)
        }
        imgView.setImageBitmap(bmp)

        // set message text
        ControlUtil.setTextView(this, R.id.text_message, message)


        // Starting the animation here means that calling init is what schedules the view's own
        // removal and the release of its slot.
        start()
    }

    private fun start() {

        val animStart = AlphaAnimation(0f, 1f).apply {
            duration = 1000
            fillAfter = true
        }

        // The fade-out starts 4 s after the set begins and lasts 1 s; fillAfter keeps the content
        // transparent until it is hidden.
        val animWait = AlphaAnimation(1f, 0f).apply {
            startOffset = 4000
            duration = 1000
            fillAfter = true
        }

        val animSet = AnimationSet(true).apply {
            addAnimation(animStart)
            addAnimation(animWait)
        }

        animWait.setAnimationListener(object : AnimUtil.SimpleAnimListener() {
            override fun onAnimationEnd(animation: Animation) {
                this@OnScreenNotiView.contentView.clearAnimation()
                // The view is hidden first and then removed after a 100 ms DelayCommand, rather
                // than from inside the animation callback.
                visibility = View.INVISIBLE

                DelayCommand(100)
                    .listener {
                        delayedRemove()
                    }
                    .execute()
            }
        })

        contentView.startAnimation(animSet)
    }

    private fun delayedRemove() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Removal errors are ignored, so the slot below is still freed.
        try {
            wm.removeView(this)
        } catch (e: Throwable) {
        }
        notiArray[locIndex] = null
    }

}
