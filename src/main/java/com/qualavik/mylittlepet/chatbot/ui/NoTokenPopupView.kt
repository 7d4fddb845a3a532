/*
 * Offers the user ways to get more chat tokens: a rewarded video ad, an offerwall, a store screen
 * and an exchange popup. The video button is locked for a cool-down measured from the last stored
 * ad time, and updateRemainTime keeps its countdown text current by rescheduling itself through a
 * managed timer. When a runnable is supplied, the popup listens for event 1007; once general chat
 * can be sent, it closes and runs the runnable. A reward popup confirmed with command 10001 does
 * the same. dismiss removes the listener.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.controls.DataTextView
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.command.RewardAdCommand
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity

class NoTokenPopupView(context: Context, controller: LightPopupViewController, var runnable: Runnable?) : LightPopupView(context, controller), OnEventDispatchedListener {
    @SetViewId(R.id.btnVideoAd)
    lateinit var btnVideoAd: DataTextView
    /**
     * True only while registered for event 1007, so dismiss unregisters at most once.
     */
    var isObserving: Boolean = false
    /**
     * Server time in milliseconds at which the video ad becomes available again; isBlocked stays
     * true until it passes.
     */
    var limitVideoTime: Long = 0
    var isBlocked: Boolean = false

    override fun createView(): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.popup_no_token, this, false)
        AnnotationUtil.connectViewIds(this, layout)

        startVideoAdTimer()

        // Listening is set up only when there is an action to run after tokens arrive.
        if (this.runnable != null) {
            isObserving = true
            EventDispatcher.registerObserver(1007, this)
        }

        return layout
    }

    @OnClick(R.id.btn_ok)
    fun onOKClick(v: View) {
        closePopupView()
    }

    @OnClick(R.id.btnOfferAd)
    fun onOfferwallClick(v: View) {
        val intent = Intent(baseActivity, OfferwallActivity::class.java)
        baseActivity!!.startActivity(intent)
    }

    @OnClick(R.id.btnStore)
    fun onStoreClick(){
        val intent = Intent(baseActivity, MyCookieActivity::class.java)
        if (baseActivity != null) {
            baseActivity!!.startActivity(intent)
        }
    }


    @OnClick(R.id.btnVideoAd)
    fun onVideoAdClick(v : View?) {
        if (isBlocked) {
            baseActivity!!.showMessage(getString(R.string.main_wait_time))
        } else {
            showLoadingPopupView()

            // AD_ID is passed with each rewarded ad request.
            val cmd = RewardAdCommand(baseActivity!!, AD_ID)
            cmd.listener { cmd2: Command? ->
                if ( !isPopupUnavail() ) {
                    hideLoadingPopupView()
                    handleRewardAdCommand(cmd2 as RewardAdCommand)
                }
            }
            cmd.execute()
        }
    }

    @OnClick(R.id.btnExchange)
    fun onExchangeClick() {
        val popup = ExchangePopupView(context, popupController)
        popup.show()
    }


    private fun handleRewardAdCommand(cmd: RewardAdCommand) {
        if (cmd.isSucceeded == false) {
            baseActivity!!.showMessage(cmd.errorMsg)
        } else {
            // Storing the current server time starts a new cool-down that startVideoAdTimer will
            // read.
            PrefUtil.setLongValue("last.video.ad.time", AppConfig.getCurrentServerTime())
            AnalyticsManager.reportEvent("chat_video_ad", null)

            val reward = cmd.reward
            val popup = MessageRewardPopupView(context, popupController, reward!!)
            popup.listener { obj: UICommand ->
                if (obj.commandId == 10001) {
                    // Without a pending action the popup stays open, so the countdown restarts
                    // from the newly stored ad time.
                    if (runnable == null) startVideoAdTimer()

                    val r = runnable
                    if ( r != null ) {
                        closePopupView()
                        // The field is cleared before running, so a later event 1007 finds null
                        // and cannot run the same action again.
                        runnable = null
                        r.run()
                    }
                }
            }
            popup.show()
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 1007 && runnable != null) {
            // While general chat still cannot be sent, the popup stays open and keeps waiting for
            // the next event.
            if (MyProfile.mpChat.canSendGeneralChat() == false) return

            closePopupView()
            // The field is checked again after closing and cleared before running, so the action
            // runs at most once.
            if (runnable != null) {
                val r = runnable
                runnable = null
                r!!.run()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()

        if ( isObserving ) {
            isObserving = false
            EventDispatcher.unregisterObserver(1007, this)
        }
    }

    private fun startVideoAdTimer() {
        val rewardTime = PrefUtil.getLongValue("last.video.ad.time", 0)
        // Example: a last ad at 1,000,000 ms and a 5-minute cool time give 1,000,000 + 300,000 =
        // 1,300,000. Once server time is past that, the method returns and the button stays
        // unlocked.
        limitVideoTime = rewardTime + ChatbotRawData.getVideoCoolTimeMin() * 60 * 1000L
        if (AppConfig.getCurrentServerTime() > limitVideoTime) {
            return
        }

        isBlocked = true
        updateRemainTime()
    }

    private fun updateRemainTime() {
        val now = AppConfig.getCurrentServerTime()
        val diffMills = limitVideoTime - now
        if (diffMills <= 0) {
            isBlocked = false
            btnVideoAd.setFormatString(getString(R.string.main_ad_video_ad))
        } else {
            // Example: 125,400 ms left gives 125 seconds, which is shown as 2:05 in place of
            // [[REMAIN_TIME]].
            val remainSecond = ((limitVideoTime - now) / 1000).toInt()
            val min = remainSecond / 60
            val sec = remainSecond - min * 60
            var format = getString(R.string.main_ad_video_ad2)
            format = format.replace("[[REMAIN_TIME]]", String.format("%d:%02d", min, sec))
            btnVideoAd.setFormatString(format)
            if (baseActivity != null) {
                // Each tick schedules the next one through the activity's managed timer (200L).
                // The chain ends when the popup is unavailable or the time runs out; running out
                // resets isBlocked and the plain button text.
                baseActivity!!.addManagedTimer(200L, 0, null) { cmd ->
                    if (isPopupUnavail() == false) updateRemainTime()
                }
            }
        }
    }

    companion object {
        val AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }
}
