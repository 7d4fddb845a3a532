/*
 * Shows a countdown of the pet's remaining in-date time, placed centred just below the deco
 * control and refreshed about every 200 ms. initControls inflates one of two layouts: one for the
 * user's own pet, and one for a visiting pet that also loads a profile image. It then measures the
 * content into ptSize, records the clock and starts the timer. Each tick deducts elapsed real time
 * from userPetInfo.inDate, updates the text, re-measures, repositions, and then either reschedules
 * itself or dispatches event 41 at zero. calcDecoViewBounds and onMeasure read ptSize with !!, so
 * initControls must run first, and finalizeControls stops the timer.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.util.setTextView
import com.bumptech.glide.Glide
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class InDateDecoView : BaseDecoView {
    var userPetInfo : UserPetInfo
    val isMyPet : Boolean
    var updateIndateTimer : Command? = null
    var lastBGWidth = 0
    var lastBGHeight = 0
    /**
     * Measured size of the content view, set in initControls and re-measured on every tick so the
     * bounds follow text-width changes.
     */
    var ptSize : Point? = null      // 내용 view view 실제크기
    /**
     * Elapsed-realtime reading from the previous tick; only the difference between ticks is
     * deducted from inDate.
     */
    var lastCPUTime : Long = 0
    var indateViewOffsetY = getDp2px(5f)

    override fun getDecoViewType() : DecoViewType { return DecoViewType.InDate }
    override fun isTouchable(): Boolean { return false }
    override fun isClickable(): Boolean { return false }

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, userPetInfo: UserPetInfo, isMyPet: Boolean) :
            super(context, isDesktopMode, decoControl) {
        this.userPetInfo = userPetInfo
        this.isMyPet = isMyPet
    }

    /**
     * The background size is only stored here so each tick can call updatePosition again with it.
     */
    override fun calcDecoViewBounds(bgWidth: Int, bgHeight: Int): Rect {
        lastBGWidth = bgWidth
        lastBGHeight = bgHeight

        val ctlBounds = decoControl!!.getDecoControlBounds()
        val cx = ctlBounds.centerX()

        // Centres horizontally on the control: for example, centerX 200 and width 80 give left
        // 160, and top is the control's bottom plus 5 dp.
        val left = cx - ptSize!!.x / 2
        val top = ctlBounds.bottom + indateViewOffsetY

        bounds.set(left, top, left + ptSize!!.x, top + ptSize!!.y)
        return bounds
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(ptSize!!.x, ptSize!!.y)
    }

    override fun initControls() : Boolean {
        if (isMyPet) {
            contentView = safeInflate(R.layout.view_in_date)
        }
        else {
            contentView = safeInflate(R.layout.view_in_date_friend)
            try {
                // A pet that is not a VisitingPetInfo fails this cast; the catch swallows it and
                // the layout is kept without a loaded image.
                val imgUrl = (userPetInfo as VisitingPetInfo).imageUrl
                val v = contentView!!.findViewById<View>(R.id.iv_profile) as ImageView?
                Glide.with(v!!).load(imgUrl).placeholder(R.drawable.img_default_profile)
                        .transform(RoundedCornersTransformation(getDp2px(3f), 0))
                        .into(v)
            } catch (e: Throwable) {
            }
        }

        addView(contentView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))


        // Fills in a time-shaped placeholder before measuring, so ptSize already has a realistic
        // width on the first layout.
        ControlUtil.setTextView(contentView!!, R.id.text_remain_time, "00:00")
        ptSize = DisplayUtil.getViewSize(contentView!!)
        // Baseline for the first tick's elapsed-time calculation.
        lastCPUTime = SystemClock.elapsedRealtime()
        startUpdateInDateTimer()

        return true
    }

    override fun finalizeControls() {
        super.finalizeControls()
        stopUpdateInDateTimer()
    }

    fun startUpdateInDateTimer() {
        // Cancelling first keeps at most one pending command, so repeated starts never stack
        // ticks.
        stopUpdateInDateTimer()
        updateIndateTimer = DelayCommand(200)
                .listener {
                    // Cleared before handling, so the stop call inside the restart finds nothing
                    // left to cancel.
                    updateIndateTimer = null
                    handleUpdateIndateTimer()
                }
                .execute()
    }

    fun stopUpdateInDateTimer() {
        if (updateIndateTimer != null) {
            // The field is nulled before cancel, so a callback reaching start or stop during
            // cancel sees no pending command.
            val cmd = updateIndateTimer
            updateIndateTimer = null
            cmd?.let {
                it.cancel()
            }
        }
    }

    fun handleUpdateIndateTimer() {
        if (contentView == null) return

        // 1. 기초 data 수집
        var isHiden = decoControl!!.isDecoControlHidingAction()
        var inDate = userPetInfo.inDate
        var currTime = SystemClock.elapsedRealtime()

        // 2. 남은 시간 변화분 계산
        if (!isHiden) {
            // While the control is hiding nothing is deducted, but lastCPUTime still advances, so
            // hidden time is skipped for good. For example, 5000 ms left and 200 ms elapsed gives
            // 4800.
            inDate -= (currTime - lastCPUTime)
            if (inDate < 0) inDate = 0
        }
        lastCPUTime = currTime
        userPetInfo.inDate = inDate

        // 3. UI update
        ControlUtil.setTextView(contentView!!, R.id.text_remain_time, getRemainTimeString(inDate))

        // 4. 개체 크기, 위치 update
        ptSize = DisplayUtil.getViewSize(contentView!!)
        // Repositioning errors are ignored so the countdown keeps running.
        try {
            updatePosition(lastBGWidth, lastBGHeight)
        } catch (e: Throwable) {
            // ignore
        }

        // 5. 만료되었으면 종료, 아니면 timer 재설정
        if (inDate <= 0) {
            // At zero the timer is not restarted; the expiry is reported as event 41 carrying
            // decoControl.
            EventDispatcher.dispatchEvent(41, decoControl)
        }
        else {
            startUpdateInDateTimer()
        }
    }
    fun getRemainTimeString(diffTime : Long) : String {
        // Negative input shows 00:00. Minutes are not capped: 125000 ms gives "02:05" and 3600000
        // ms gives "60:00".
        val interval = if (diffTime < 0) 0 else diffTime
        val minute = interval / 1000 / 60
        val seconds = interval / 1000 - minute * 60

        return String.format("%02d:%02d", minute, seconds)
    }
}
