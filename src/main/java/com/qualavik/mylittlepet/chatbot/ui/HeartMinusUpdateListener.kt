/*
 * Applies each animation frame to the heart view as a scale plus a sideways shake, skipping frames
 * from any animator other than the activity's current heart animation.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.ValueAnimator
import android.view.View
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.dp2px
import kotlin.math.PI
import kotlin.math.sin

class HeartMinusUpdateListener(view: View, val activity: DoctorActivity) : AnimUtil.SimpleValueAnimationUpdateListener(view) {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.heartAnim != valueAnimator) return

        val v = valueAnimator.animatedValue as Float
        // Scale is 0.7 at v = 0 and 1.0 at v = 1.
        val s = 1.0f - 0.3f * (1.0f - v)
        val view = data as View
        view.scaleX = s
        view.scaleY = s

        // shake horizontally while shrinking
        val dx = 2f
        val count = 10f
        // As v goes from 0 to 1, the sine completes five cycles, swinging up to 2 dp each way.
        val left = sin(v * PI * count).toFloat() * dx.dp2px
        view.translationX = left
    }
}
