/*
 * When the animation ends, starts the activity's right fever-side return slide on the view held as
 * the listener's data.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.View
import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil

internal class FeverSideRightListener(view: View, val activity: PuzzleGameActivity) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation?) {
        activity.animateFeverSideRight2(data as View)
    }
}
