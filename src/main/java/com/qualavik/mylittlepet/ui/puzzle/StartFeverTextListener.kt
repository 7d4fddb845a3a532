/*
 * When the rising fever-text animation ends, starts the activity's second fever-text stage on the
 * view held as listener data.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.View
import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil

internal class StartFeverTextListener(view: View, val activity: PuzzleGameActivity) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation) {
        activity.finishFeverTextAnimation(data as View)
    }
}
