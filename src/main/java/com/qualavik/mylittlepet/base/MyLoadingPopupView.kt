/*
 * Builds the loading overlay in code: a translucent dark frame that absorbs clicks, with a centred
 * "Loading..." label that rocks back and forth. The frame starts fully transparent and is shown by
 * a one-second managed timer only if the popup is still available. createView stores the label in
 * _animView and starts applyAnimation2. The two rotate methods then restart each other from their
 * end callbacks, alternating for as long as _animView is non-null.
 */
package com.qualavik.mylittlepet.base

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout

import com.qualavik.appframework.popup.BaseLoadingPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.controls.CustomFontTextView

class MyLoadingPopupView(context: Context, controller: LightPopupViewController) : BaseLoadingPopupView(context, controller) {
    override fun createView(): View {
        val layout = FrameLayout(context)
        // Alpha 102 of 255 gives about 40% black.
        layout.setBackgroundColor(Color.argb(102, 0, 0, 0))
        // A clickable frame consumes touches, so views under the overlay get none.
        layout.isClickable = true

        val tv = CustomFontTextView(context)
        tv.text = "Loading..."
        tv.setBackgroundResource(R.drawable.bg_menu_logo)
        tv.setTextColor(Color.parseColor("#ffffff"))
        tv.textSize = 9f
        tv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        // The bottom gravity and 12dp padding place the text near the lower edge of the background
        // drawable.
        tv.setPadding(0, 0, 0, getDp2px(12f))
        val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        layout.addView(tv, params)

        layout.alpha = 0f
        _animView = tv

        applyAnimation2(tv)

        // 1초 뒤에 로딩 화면을 보여준다
        val activity = baseActivity
        // With a null activity the timer never runs, so the frame stays transparent but still
        // blocks touches.
        activity?.addManagedTimer(1000L, 0, null) {
            // If the popup has already gone when the second elapses, it is left hidden.
            if (isPopupUnavail()) {
                return@addManagedTimer
            }

            layout.alpha = 1f
        }

        return layout
    }

    fun applyAnimation2(animView: View) {
        // Clearing _animView ends the swing chain after the current 500 ms leg.
        if (_animView == null)
            return

        // This swings from -10° to 10° around the label's centre; with the reverse leg, one full
        // cycle takes 1 second.
        val anim = RotateAnimation(-10f, 10f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 500L
        anim.setAnimationListener(object : AnimUtil.SimpleAnimListener(animView) {
            override fun onAnimationEnd(animation: Animation) {
                // The listener returns the view it was built with, so the same label keeps
                // swinging.
                applyElasticeAnimation2(data as View)
            }
        })

        animView.startAnimation(anim)
    }

    fun applyElasticeAnimation2(animView: View) {
        if (_animView == null)
            return

        val anim = RotateAnimation(10f, -10f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 500L
        anim.setAnimationListener(object : AnimUtil.SimpleAnimListener(animView) {
            override fun onAnimationEnd(animation: Animation) {
                applyAnimation2(data as View)
            }
        })

        animView.startAnimation(anim)
    }

    /**
     * Both ids are 0 because createView builds the view without a layout resource.
     */
    override fun getAnimControlId() = 0

    override fun getLayoutId() = 0
}
