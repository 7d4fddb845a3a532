/*
 * Loads a rewarded ad, shows it, and credits general tokens when the user earns the reward. A
 * 15-second timer races the load: a timeout or a load failure fires the command with an error, and
 * the isTimeout and isCancelled flags make any late load callback do nothing. Closing the ad or
 * failing to show it produces an error only if no reward was granted. Otherwise the reward
 * callback records the amount, adds it to MyProfile.mpChat and fires.
 */
package com.qualavik.mylittlepet.chatbot.command

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.global.MyProfile
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardAdCommand(val activity: BaseActivity , private val adUnitId : String) : Command() {
    var adRequest: AdRequest? = null
    private var isTimeout = false
    /**
     * Pending load timer; it is cleared either when it fires or when stopTimer cancels it.
     */
    private var timeout : DelayCommand? = null
    private var isRewarded = false
    /**
     * Amount granted by the last reward, taken from ChatbotRawData.getVideoReward, for listeners
     * to read after the command fires.
     */
    var reward = 0

    private val callback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            if(isTimeout || isCancelled) return
            stopTimer()
            fireError()
        }
        override fun onAdLoaded(ad: RewardedAd) {
            handleAdLoaded(ad)
        }
    }

    override fun initCommand() {
        adRequest = AdRequest.Builder().build()
        RewardedAd.load(activity, adUnitId, adRequest!!, callback)
        startTimer()
    }

    override fun cancelJob() {
        super.cancelJob()
        super.cancel()
        stopTimer()
    }

    fun fireError() {
        errorCode = -1
        errorMsg = AppInstance.getString(R.string.mycookie_alert_no_video_ad)
        fire()
    }

    private fun startTimer() {
        // 15000 ms limit on loading the ad.
        val timeout = DelayCommand(15000)
        timeout.listener {
            this.timeout = null
            isTimeout = true
            fireError()
        }
        timeout.execute()
        this.timeout = timeout
    }
    private fun stopTimer() {
        timeout?.let {
            timeout = null
            it.cancel()
        }
    }

    private fun handleAdLoaded(ad:RewardedAd) {
        // A load that arrives after the timeout or after cancellation is ignored, so the command
        // does not fire a second time.
        if(isTimeout || isCancelled) return
        stopTimer()
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Dismissing the ad after the reward was granted does nothing, because the reward
                // path has already fired.
                if(!isRewarded) fireError()
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                if(!isRewarded) fireError()
            }
        }
        ad.show(activity) {
            isRewarded = true
            this.reward = ChatbotRawData.getVideoReward()

            MyProfile.mpChat.addGeneralToken(this.reward)
            fire()
        }
    }
}
