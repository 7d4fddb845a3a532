/*
 * Collects unused views and detaches them from their parents in one batch. Each addGarbageView
 * hides the view at once and restarts a single DelayCommand(100). When that command completes,
 * onCommandCompleted removes every collected view from its parent and empties the list.
 */
package com.qualavik.appframework.util

import android.view.View
import android.view.ViewGroup
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnCommandCompletedListener

/***
 * 사용하지 않는 View를 한번에 지우기 위한 clean-up용
 */

object GarbageViewManager : OnCommandCompletedListener {
    private var _garbageViews = ArrayList<View>()
    private var _delayCommand: Command? = null

    fun addGarbageView(view: View) {
        view.clearAnimation()
        view.x = -1000f
        view.alpha = 0f
        view.visibility = View.GONE
        _garbageViews.add(view)

        // Cancelling the pending command before starting a new one keeps a single timer, so a
        // burst of adds is removed together.
        _delayCommand?.cancel()
        _delayCommand = DelayCommand(100)
                .listener(this)
                .execute()
    }

    override fun onCommandCompleted(command: Command) {
        _delayCommand = null

        _garbageViews.forEach { view ->
            view.clearAnimation()
            (view.parent as? ViewGroup)?.removeView(view)
        }

        _garbageViews.clear()
    }
}
