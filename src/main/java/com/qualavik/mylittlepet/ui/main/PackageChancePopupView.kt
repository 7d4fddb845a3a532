/*
 * Shows a package offer with the user's nickname in its text, a looping pet animation and a
 * countdown to the package end date. createView binds the views, fills the text, starts the
 * animation and runs the first countdown update. Each update with time left schedules the next one
 * through a 200 ms DelayCommand, and dismiss cancels the pending one. The event button fires UI
 * command 18 and closes the popup.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.MyProfile

class PackageChancePopupView(context: Context, controller: LightPopupViewController, intf: OnUICommandListener) : LightPopupView(context, controller) {
    @SetViewId(R.id.tv_chance_desc) lateinit var tvChanceDesc: TextView
    @SetViewId(R.id.tv_remain_time) lateinit var tvRemainTime: TextView
    @SetViewId(R.id.iv_pet_anim) lateinit var ivPetAnim: ImageView

    /**
     * The pending refresh command, or null when none is scheduled.
     */
    var delayedCommand: Command? = null

    init {
        listener = intf
    }

    override fun createView(): View {
        val v = safeInflate(R.layout.popup_package_chance)
        AnnotationUtil.connectViewIds(this, v)

        var userName = MyProfile.mpProfile.getNickname(false)
        val desc = context.getString(R.string.myroom_ui_package_chance_desc).
                    format(userName)
        // Newlines become <BR/> because HTML rendering folds plain newlines into spaces.
        tvChanceDesc.text = desc.replace("\n", "<BR/>").toHtml

        // 애니메이션 시작
        try {
            (ivPetAnim.drawable as AnimationDrawable).start()
        } catch (e: Throwable) {

        }

        // Shows the countdown once; this call also starts the refresh cycle when time remains.
        updateRemainTime()
        return v
    }

    @OnClick(R.id.btn_close) fun onCloseClick() { closePopupView() }
    @OnClick(R.id.btn_event) fun onJoinEventClick() { joinEvent() }

    private fun joinEvent() {
        fireUICommand(18)

        closePopupView()
    }

    override fun dismiss() {
        // The timer is stopped first so no pending update runs against a dismissed popup.
        stopTimer()
        super.dismiss()
    }

    private fun startTimer() {
        // Cancels any pending command first, so at most one refresh is scheduled at a time.
        stopTimer()
        delayedCommand = DelayCommand(200).listener{
            // The reference is cleared before the update, because updateRemainTime may store a new
            // command.
            delayedCommand = null
            updateRemainTime()
        }.execute()
    }

    fun stopTimer() {
        delayedCommand?.let {
            delayedCommand = null
            it.cancel()
        }
    }

    fun updateRemainTime() {
        val curTime = AppConfig.getCurrentServerTime()
        // Time left in milliseconds; it is clamped at zero so an expired package shows all zeros.
        val remain = MyProfile.mpProfile.getPackageEndDate() - curTime
        var left = maxOf(remain, 0L)

        // 초 단위로 변경
        left /= 1000
        // For example, 90,061,000 ms gives 90061 s, then sec 1, min 1, hour 1, and 1 day left over
        // in left.
        val sec = (left % 60).toInt()
        left /= 60
        val min = (left % 60).toInt()
        left /= 60
        val hour = (left % 24).toInt()
        left /= 24

        // The arguments are days, hours, minutes and seconds in that order.
        var s = context.getString(R.string.myroom_ui_remain_chance_time).format(left.toInt(), hour, min, sec)
        tvRemainTime.text = s
        // Refreshes every 200 ms until remain reaches zero.
        if (remain > 0L) startTimer()
    }
}
