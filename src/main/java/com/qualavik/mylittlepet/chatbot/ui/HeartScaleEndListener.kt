/*
 * Resets the heart view to full scale when its scale animation ends, but only if that animation is
 * still the activity's current heart animation.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.Animator
import android.view.View
import com.qualavik.appframework.util.AnimUtil

class HeartScaleEndListener(view: View, val activity: DoctorActivity) : AnimUtil.SimpleValueAnimationListener(view) {
    override fun onAnimationEnd(animator: Animator) {
        if (activity.heartAnim != animator) return
        (data as View).scaleX = 1.0f
        (data as View).scaleY = 1.0f
    }
}
