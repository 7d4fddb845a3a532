/*
 * Tells the user how many reward units a message earned. It also shows an offerwall entry row only
 * while ChatbotRawData reports a mission available. OK closes the popup. The offerwall button or
 * its label opens OfferwallActivity and leaves this popup open.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity

class MessageRewardPopupView(context: Context, controller: LightPopupViewController, var reward: Int)
    : LightPopupView(context, controller) {

    @SetViewId(R.id.tvReward)
    lateinit var tvReward: TextView

    @SetViewId(R.id.llOfferwallEvent)
    lateinit var llOfferwallEvent: LinearLayout

    override fun createView(): View {
        val v = LayoutInflater.from(context).inflate(R.layout.popup_message_reward, this, false)
        AnnotationUtil.connectViewIds(this, v)
        // The amount is formatted by StringUtil.getCommaNumber and wrapped in "[+" and "]".
        tvReward.text = "[+" + StringUtil.getCommaNumber(reward) + "]"
        llOfferwallEvent.visibility = if(ChatbotRawData.isMissionAvail()) View.VISIBLE else View.GONE

        return v
    }

    @OnClick(R.id.btnOK)
    fun onOKClick(v: View) {
        closePopupView()
    }

    @OnClick(ids = [R.id.btnOfferwallEvent, R.id.tvOfferwallEvent])
    fun onOfferwallClick(v: View) {
        val intent = Intent(baseActivity, OfferwallActivity::class.java)
        baseActivity!!.startActivity(intent)
    }
}
