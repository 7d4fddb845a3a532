/*
 * Shows a bar whose filled share grows on a fixed time curve, not from any real progress value.
 * show records a start time and starts a 200 ms DelayCommand that re-arms itself each tick, and
 * every tick turns elapsed time into the weights of two views sharing a LinearLayout. hide empties
 * the bar; detaching also cancels the pending command.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R

import kotlin.math.min

class AILoadingView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initControls(context)
    }
    constructor(context: Context) : super(context) {
        initControls(context)
    }

    /**
     * Only the connectViewIds call in initControls can fill these lateinit views, so touching them
     * earlier throws.
     */
    @SetViewId(R.id.vProgress1) lateinit var vProgress1: View
    @SetViewId(R.id.vProgress2) lateinit var vProgress2: View

    fun initControls(context: Context) {
        val v = LayoutInflater.from(context).inflate(R.layout.view_ai_loading, this, false)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        addView(v, lp)

        AnnotationUtil.connectViewIds(this, v)
    }

    public fun setProgressColor(color: Int) {
        vProgress1.setBackgroundColor(color)
    }

    fun show() {
        setVisibility(View.VISIBLE)
        // Calling show again restarts the curve from zero at the next tick.
        startTick = SystemClock.elapsedRealtime()
        startTimer()
    }

    fun hide() {
        setVisibility(View.INVISIBLE)
        setProgress(0f)
    }

    private fun setProgress(progress: Float) {
        var lp = vProgress1.layoutParams as LinearLayout.LayoutParams
        lp.weight = progress
        var lp2 = vProgress2.layoutParams as LinearLayout.LayoutParams
        // The two weights always sum to 1, so vProgress1 gets exactly the progress share.
        lp2.weight = 1f - progress

        // Reassigning the params makes each view request a new layout so the weight change shows.
        vProgress1.layoutParams = lp
        vProgress2.layoutParams = lp2
    }

    private var delayedCommand: Command? = null
    private var startTick: Long = 0

    private fun startTimer() {
        // Cancelling first means repeated calls never leave two pending commands.
        stopTimer()
        delayedCommand = DelayCommand(200).listener {
            // timer 가 실행되었을 때 window 에서 detach 되어 있을 수 도 있음.
            if (isAttachedToWindow) {
                handleTimer()
            }
        }.execute()
    }

    private fun stopTimer() {
        delayedCommand?.let {
            it.cancel()
            delayedCommand = null
        }
    }

    private fun handleTimer() {
        startTimer()

        // Example: 6500 ms elapsed gives 0.5 + 3500 × 0.2 / 7000 = 0.6; the last segment reaches
        // 1.0 at 90000 ms and min caps it there.
        var tick = SystemClock.elapsedRealtime() - startTick
        var ratio: Float
        if (tick < 3000) {      // - 3초 : 시간의 50%
            ratio = tick * 0.5f / 3000
        } else if (tick < 10000) {      // 3 - 10초 : 20%
            ratio = 0.5f + (tick - 3000) * 0.2f / 7000
        } else if (tick < 30000) {      // 10 - 30초 : 15%
            ratio = 0.7f + (tick - 10000) * 0.15f / 20000
        } else {    // 정말 오래 걸릴경우 그다음 1분 가까이 걸리면 15%
            ratio = 0.85f + (tick - 30000) * 0.15f / 60000
        }
        setProgress(min(ratio, 1f))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTimer()
        hide()
    }

}
