/*
 * When the animation ends, restarts the activity's outward right fever-side slide on the view held
 * as the listener's data.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.View
import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil

internal class FeverSideRight2Listener(view: View, val activity: PuzzleGameActivity) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation?) {
        activity.animateFeverSideRight(data as View)
    }
}
