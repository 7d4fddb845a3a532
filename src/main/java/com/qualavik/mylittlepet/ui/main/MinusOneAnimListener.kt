/*
 * When the animation ends, this clears the animation from the TextView held as the listener's data
 * and hides that view.
 */
package com.qualavik.mylittlepet.ui.main

import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.qualavik.appframework.util.AnimUtil

class MinusOneAnimListener(view: TextView) : AnimUtil.SimpleAnimListener(view) {
    override fun onAnimationEnd(animation: Animation) {
        val view = data as View
        view.clearAnimation()
        view.visibility = View.INVISIBLE
    }

}
