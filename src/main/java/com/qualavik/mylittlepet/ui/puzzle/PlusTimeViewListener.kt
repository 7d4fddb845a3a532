/*
 * Takes a BMFontTextView as listener data and, when its animation ends, passes that view to
 * GarbageViewManager.addGarbageView.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.View
import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.GarbageViewManager

internal class PlusTimeViewListener(view: BMFontTextView) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation) {
        val view = data as View
        GarbageViewManager.addGarbageView(view)
    }
}
