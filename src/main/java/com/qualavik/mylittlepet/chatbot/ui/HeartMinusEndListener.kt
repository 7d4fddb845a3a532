/*
 * Restores the heart view's scale and horizontal offset when the shrink-and-shake animation ends,
 * unless the activity has since started a different heart animation.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.Animator
import android.view.View
import com.qualavik.appframework.util.AnimUtil

class HeartMinusEndListener(view: View, val activity: DoctorActivity) : AnimUtil.SimpleValueAnimationListener(view) {
    override fun onAnimationEnd(animator: Animator) {
        if (activity.heartAnim != animator) return
        val view = data as View
        view.scaleX = 1.0f
        view.scaleY = 1.0f
        view.translationX = 0f
    }
}
