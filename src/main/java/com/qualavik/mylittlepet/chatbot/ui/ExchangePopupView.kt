/*
 * Lets the user trade cookies using the chat profile's exchange allowance. The exchange button is
 * enabled only when the chat profile allows it. A click checks the cookie balance, and a short
 * balance offers a jump to MyCookieActivity instead. Otherwise the popup shows a loader and sends
 * a SyncTokenCount request. The response handler updates the chat profile, shows a toast with the
 * exchanged count and closes the popup.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity

class ExchangePopupView(context: Context, controller: LightPopupViewController)
    : LightPopupView(context, controller) {

    @SetViewId(R.id.btnExchange)
    lateinit var btnExchange: TextView


    override fun createView(): View {
        val v = LayoutInflater.from(context).inflate(R.layout.popup_exchange, this, false)
        AnnotationUtil.connectViewIds(this, v)

        // When exchange is not allowed, the button is disabled and shown at half opacity.
        val canExchange = MyProfile.mpChat.canExchange
        btnExchange.isEnabled = canExchange
        btnExchange.alpha = if(canExchange) 1.0F else 0.5F
        return v
    }

    @OnClick(R.id.btnCancel)
    fun onCancelClick() {
        closePopupView()
    }

    @OnClick(R.id.btnExchange)
    fun onExchangeClick() {
        val des = MyProfile.mpChat
        val count = des.canExchangeCount
        // A zero count does nothing, with no message.
        if (count == 0) return

        // The count is also the number of cookies needed. For example, count=3 with a balance of 2
        // shows the confirm dialog.
        if (MyProfile.mpProfile.cookieCount < count) {
            baseActivity?.showConfirmMessage("", getString(R.string.menu_alert_no_cookie),
                { v ->
                    val intent = Intent(context, MyCookieActivity::class.java)
                    baseActivity?.startActivity(intent)
                }, null)
            return
        }

        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SyncTokenCount"))
        // The chat profile fills in its sync parameters before exchangeCnt is added.
        MyProfile.mpChat.initSyncCommand(cmd)
        cmd.param("exchangeCnt", count.toString())
            .data(count)
            .listener { this@ExchangePopupView.handleSyncTokenCountCommand(it as JSONCommand) }
            .execute()
    }

    private fun handleSyncTokenCountCommand(cmd: JSONCommand) {
        // If the popup is no longer available when the response arrives, nothing is touched, not
        // even the loader.
        if (isPopupUnavail()) return
        hideLoadingPopupView()
        // On failure the error message is shown and the popup stays open so the user can retry.
        if(!cmd.isSucceeded) {
            baseActivity?.showMessage(cmd.errorMsg)
            return
        }
        AnalyticsManager.reportEvent("chat_change_cookie", null)
        MyProfile.mpChat.handleSyncTokenCommand(cmd)

        val v = cmd.data
        // This cast holds only because data(count) above stored an Int.
        val count = v as Int
        // The [[EXCHANGED_COUNT]] placeholder is replaced with the count, for example "3".
        Toast.makeText(context,
            getString(R.string.doctor_exchanged).replace("[[EXCHANGED_COUNT]]", count.toString()),
            Toast.LENGTH_SHORT).show()
        closePopupView()
    }
}
