/*
 * When the closing fever-text animation ends, passes the view stored as listener data to
 * GarbageViewManager.addGarbageView.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.View
import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.GarbageViewManager

internal class FinishFeverTextListener(view: View) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation) {
        GarbageViewManager.addGarbageView(data as View)
    }
}
