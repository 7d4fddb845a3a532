/*
 * Draws a blinking exclamation mark centered just above a pet. It comes in two forms: a condition
 * form built from ExclamationData and a pet id, and an interactive form built from an
 * InteractiveLog. initControls creates the image, measures it into ptSize and starts the hide
 * timer. onMeasure and calcDecoViewBounds both rely on that ptSize. A tap opens
 * ExclamationPopupDialog for whichever data is present, then dismisses the mark. Only the
 * interactive form expires, and dismissing it also expires the current interactive balloon.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.ui.popups.ExclamationPopupDialog

class ExclamationDecoView : BaseDecoView {

    var exclamationData: ExclamationData? = null
    var interactiveLog: InteractiveLog? = null
    var hideCommand: Command? = null
    var imageView: ImageView? = null
    var ptSize: Point? = null
    var petId: String? = null

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, data: ExclamationData, petId: String): super(context, isDesktopMode, decoControl) {
        exclamationData = data
        this.petId = petId
    }

    constructor(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, log: InteractiveLog): super(context, isDesktopMode, decoControl) {
        interactiveLog = log
    }

    fun isInteractive(): Boolean {
        return interactiveLog != null
    }
    override fun getDecoViewType(): DecoViewType {
        return DecoViewType.Exclamation
    }

    /**
     * For example, with control bounds centerX 200 and top 300 and a ptSize of 40x50, this gives x
     * 180 and y 250. The rect is (180, 250, 220, 300), so the mark's bottom touches the control's
     * top.
     */
    override fun calcDecoViewBounds(bgWidth : Int, bgHeight : Int) : Rect {
        val bounds = decoControl!!.getDecoControlBounds()
        val x = bounds.centerX() - ptSize!!.x / 2
        val y = bounds.top - ptSize!!.y
        this.bounds.set(x, y, x + ptSize!!.x, y + ptSize!!.y)
        return this.bounds
    }

    override fun initControls(): Boolean {
        val newView = ImageView(context)
        contentView = newView
        newView.setImageResource(R.drawable.anim_exclamation)
        newView.setOnClickListener {
            showPopup()
        }
        val frameAnim = newView.drawable as AnimationDrawable
        frameAnim.start()

        addView(newView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        ptSize = DisplayUtil.getViewSize(newView)
        imageView = newView
        startHideTimer()
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Uses the size measured in initControls rather than the specs, so it must not run before
        // initControls.
        setMeasuredDimension(ptSize!!.x, ptSize!!.y)
    }

    fun showPopup() {
        val decoControl = this.decoControl
        if (decoControl == null)
            return
        var petControl = decoControl.getDecoControlView() as PetControl
        if (petControl.isHiddenAction)
            return
        exclamationData?.let {
            // The condition is cleared and saved before the dialog opens, so the mark is consumed
            // even if showing the dialog throws.
            it.clearExclamation()
            ExclamationMngr.saveToFile(context)
            try {
                ExclamationPopupDialog(AppInstance.context, it, petControl).show()
                AnalyticsManager.reportEvent("exclamation_condition", null)
            } catch (t: Throwable) {
            }
        }
        interactiveLog?.let {
            try {
                ExclamationPopupDialog(AppInstance.context, it, petControl).show()
                AnalyticsManager.reportEvent("exclamation_time", null)
            } catch (t: Throwable) {
            }
        }
        // true: the tap path asks expireCurrentBalloon to save the log, while the timeout path
        // passes false.
        dismiss(true)
    }

    fun dismiss(saveLog: Boolean) {
        interactiveLog?.let {
            InteractiveBalloonMngr.expireCurrentBalloon(it, saveLog)
        }
        hide()
    }

    override fun hide() {
        // Cancels any pending timeout so it cannot fire dismiss on a view that is already hidden.
        stopHideTimer()
        super.hide()
    }

    fun startHideTimer() {
        var log = interactiveLog
        if (log == null)
            return

        stopHideTimer()
        val curTime = System.currentTimeMillis()
        // The mark lives until 10 minutes (600000 ms) after log.time. For example, a log made 12
        // minutes ago gives -120000, which is clamped to 1 ms, so the mark is dismissed almost at
        // once.
        var diff = log.time + 10 * 60 * 1000 - curTime
        if (diff <= 0)
            diff = 1
        hideCommand = DelayCommand(diff).listener { 
            hideCommand = null
            dismiss(false)
        }.execute()
    }

    fun stopHideTimer() {
        hideCommand?.let {
            // The field is cleared before cancel, so a later start or stop sees no pending
            // command.
            hideCommand = null
            it.cancel()
        }
    }

    override fun isClickable():Boolean {
        return true
    }
    override fun isTouchable():Boolean {
        return true
    }
}
