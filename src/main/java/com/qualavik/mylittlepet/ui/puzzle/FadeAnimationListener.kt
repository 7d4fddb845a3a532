/*
 * Forwards an animation's end to an optional OnViewAnimationEnd callback; with a null callback the
 * end does nothing.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.view.animation.Animation
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.OnViewAnimationEnd

internal class FadeAnimationListener(val listener: OnViewAnimationEnd?) : AnimUtil.SimpleAnimListener(null) {
    override fun onAnimationEnd(animation: Animation) {
        listener?.onViewAnimationEnd()
    }
}
