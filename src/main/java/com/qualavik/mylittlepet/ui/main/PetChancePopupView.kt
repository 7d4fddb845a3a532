/*
 * Shows a popup for one of two pet chance events, chosen by the isPetChance2 flag passed to the
 * constructor. createView inflates the layout, binds the annotated view fields, starts the pet
 * animation, builds an HTML message from the remaining count and starts the countdown. The
 * countdown reschedules itself every 200 ms through a DelayCommand held in delayedCommand until
 * the time runs out, and dismiss cancels any pending refresh. The buttons close the popup, fire UI
 * command 12 and close, or open the event URL and close.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjResManager

class PetChancePopupView(context: Context, controller: LightPopupViewController, intf: OnUICommandListener?, isPetChance2: Boolean) : LightPopupView(context, controller)
{
    /**
     * Set from the constructor argument in init; every method that reads profile data uses it to
     * pick which event's fields apply.
     */
    var isPetChance2 = false

    @SetViewId(R.id.pet_control1)
    lateinit var petControl : ImageView

    @SetViewId(R.id.tv_message)
    lateinit var tvMessage : TextView

    @SetViewId(R.id.tv_remain_time)
    lateinit var tvRemainTime : TextView

    @SetViewId(R.id.btn_event_detail)
    lateinit var btnEventDetail : View

    @SetViewId(R.id.layer_pet_chance)
    lateinit var layerPetChance : View

    /**
     * The pending countdown refresh, or null when none is scheduled, so startTimer and stopTimer
     * keep at most one alive.
     */
    var delayedCommand : Command? = null

    init {
        this.isPetChance2 = isPetChance2
        listener = intf
    }

    override fun createView() : View {
        val v = safeInflate(R.layout.popup_pet_chance)

        // Must run before any lateinit view field is used below, or those accesses throw.
        AnnotationUtil.connectViewIds(this, v)
        btnEventDetail.visibility = if(isPetChance2) View.GONE else View.VISIBLE
        layerPetChance.visibility = View.VISIBLE
        val strRemainCount = getRemainCount()
        if(isPetChance2)
            petControl.setImageResource(R.drawable.anim_pet_chance_2)
        (petControl.drawable as AnimationDrawable).start()
        val strMsg = if(isPetChance2) {
            val strName = EulRulFormatter.apply(ObjResManager.getPetName(MyProfile.mpProfile.pc2Reward))

            // Newlines become <BR/> because the message is rendered as HTML, where plain line
            // breaks would be lost.
            String.format(context.getString(R.string.myroom_ui_pet_chance_2), strRemainCount, strName, "").replace("\n", "<BR/>")
        }
        else {
            String.format(context.getString(R.string.myroom_ui_pet_chance), strRemainCount).replace("\n", "<BR/>")
        }
        tvMessage.text = strMsg.toHtml
        updateRemainTime()

        return v
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        // 종료
        closePopupView()
    }

    @OnClick(R.id.btn_join_event)
    fun onJoinEventClick() {
        joinEvent()
    }

    @OnClick(R.id.btn_event_detail)
    fun onEventDetailClick() {
        showEventDetail()
    }

    // Remaining count from a "done/total" progress string
    fun getRemainCount() : String {
        val strRemainOpenCount = if(isPetChance2) MyProfile.mpProfile.pc2Proc else MyProfile.mpProfile.pcProc
        // Example: "3/10" gives 10 - 3 = 7, and an empty string is treated as "0/0" and gives 0.
        val arrOpen = (if(strRemainOpenCount.isEmpty()) "0/0" else strRemainOpenCount).split("/")
        return "" + (arrOpen[1].toInt() - arrOpen[0].toInt())
    }

    private fun showEventDetail() {
        val strUrl = context.getString(R.string.etc_url_pet_chance)
        AppUtil.executeUrl(context, strUrl)
        closePopupView()
    }

    private fun joinEvent() {
        fireUICommand(12)
        closePopupView()
    }

    override fun dismiss()
    {
        // Cancels a pending refresh so it cannot update views after the popup is gone.
        stopTimer()
        super.dismiss()
    }

    private fun startTimer() {
        stopTimer()

        delayedCommand = DelayCommand(200).listener { cmd ->
            delayedCommand = null
            updateRemainTime()
        }.execute()
    }

    private fun stopTimer() {
        if(delayedCommand != null) {
            delayedCommand?.let {
                delayedCommand = null
                it.cancel()
            }
        }
    }

    private fun updateRemainTime() {
        // The second event ends 24 hours after pc2BeginDate; both branches give milliseconds left.
        val remainTime = if(isPetChance2) (MyProfile.mpProfile.pc2BeginDate + 24L * 60 * 60 * 1000) - AppConfig.getCurrentServerTime() else
            ChanceManager.getRemainChanceTime(AppConfig.getCurrentServerTime())
        // Example: 90061000 ms gives sec 90061, min 1501, hour 25, days 1, shown as 1 day, 1 hour,
        // 1 minute, 1 second.
        val sec = (remainTime / 1000).toInt()
        val min = sec / 60
        val hour = min / 60
        val days = hour / 24

        val strRemainTime = String.format(context.getString(R.string.myroom_ui_remain_chance_time), days, hour - (days * 24), min - (hour * 60), sec - (min * 60))

        tvRemainTime.text = strRemainTime

        // Once the time reaches zero, no further refresh is scheduled, so the text keeps its last
        // value.
        if(remainTime > 0L)
            startTimer()
    }
}
