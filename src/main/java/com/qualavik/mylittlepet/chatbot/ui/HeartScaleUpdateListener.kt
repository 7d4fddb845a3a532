/*
 * Copies the animated value into the heart view's scale each frame, ignoring animators other than
 * the activity's current heart animation.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.ValueAnimator
import android.view.View
import com.qualavik.appframework.util.AnimUtil

class HeartScaleUpdateListener(view: View, val activity: DoctorActivity) : AnimUtil.SimpleValueAnimationUpdateListener(view) {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (activity.heartAnim != valueAnimator) return
        var v = valueAnimator.animatedValue as Float
        // Values under 0.5 are raised by 1.3, so 0.2 becomes 1.5.
        if (v<0.5f) v += 1.3f
        (data as View).scaleX = v
        (data as View).scaleY = v
    }
}
