/*
 * Loads an AdMob rewarded ad when the adapter is started and shows it as soon as it loads, if the
 * adapter is still started then. start calls requestNewVideo, which uses isRequesting so that only
 * one load runs at a time. The load callback sends failures to handleAdResult(false, true) and
 * successes to handleAdLoaded. handleAdLoaded attaches server-side verification (adUserId and
 * customData) and then calls checkShowAd. The handleAdResult override clears isRequesting before
 * passing the result to the base class, and close resets all request state.
 */
package com.qualavik.mylittlepet.videoad

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions

class AdmobVideoAdAdapter(var UNIT_ID: String, val customData: String) : VideoAdAdapter() {
    var rewardedAd: RewardedAd? = null
    var isRequesting = false
    var adRequest: AdRequest? = null
    var delayedCommand: Command? = null

    /**
     * Nulls the field before cancelling, so the adapter stops holding a command once it has been
     * cancelled.
     */
    private fun clearDelayedCommand() {
        if (null != delayedCommand) {
            val cmd = delayedCommand
            delayedCommand = null
            cmd!!.cancel()
        }
    }

    /**
     * Cancels any pending delayed show and drops the request and any loaded ad, so the next start
     * begins with a fresh load. Resetting isRequesting keeps a load that was in flight from
     * blocking requestNewVideo.
     */
    override fun close() {
        super.close()

        clearDelayedCommand()
        isRequesting = false
        adRequest = null
        rewardedAd = null
    }


    override fun init(activity: BaseAppActivity, extParam: String?) {
        setActivity(activity)
        setExtParam(extParam)
    }

    /**
     * Both outcomes clear isRequesting: a failure through the overridden handleAdResult, a success
     * through handleAdLoaded. Every load error is reported with noAd true, whatever its cause.
     */
    var callback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            handleAdResult(false, true)
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            handleAdLoaded(rewardedAd)
        }
    }

    private fun requestNewVideo() {
        // A second start while a load is outstanding issues no second request.
        if (isRequesting) return
        isRequesting = true

        try {
            adRequest = AdRequest.Builder().build()
            RewardedAd.load(activity!!, UNIT_ID, adRequest!!, callback)
        } catch (t: Throwable) {
            t.printStackTrace()
            handleAdResult(false, true)
        }
    }

    override fun start(activity: BaseAppActivity, listener: VideoAdAdapterListener?) {
        super.start(activity, listener)
        requestNewVideo()
    }

    /**
     * Clears the flag first, so a result of either kind unblocks the next requestNewVideo.
     */
    override fun handleAdResult(succeeded: Boolean, noAd: Boolean) {
        isRequesting = false
        super.handleAdResult(succeeded, noAd)
    }

    private fun startDelayedCommand() {
        clearDelayedCommand()
        delayedCommand = DelayCommand(10).listener {
            delayedCommand = null
            checkShowAd()
        }.execute()
    }

    private fun checkShowAd(): Boolean {
        // If the adapter is not started, a loaded ad is not shown and stays in rewardedAd.
        if (!isStarted || rewardedAd == null) return false
        rewardedAd?.let { ad ->
            ad.show(activity!!) {
            }
        }

        // The ad is released right after show() is called, and success is reported at that point
        // rather than in the empty reward lambda.
        rewardedAd = null
        handleAdResult(true, false)
        return true;
    }

    fun handleAdLoaded(ad: RewardedAd) {
        isRequesting = false
        rewardedAd = ad
        // Verification options are set before checkShowAd, so they are attached before the ad can
        // be shown.
        ad.setServerSideVerificationOptions(
            ServerSideVerificationOptions.Builder()
                .setUserId(adUserId)
                .setCustomData(customData)
                .build()
        );

        checkShowAd()
    }

    override fun getName(): String {
        return "Admob"
    }
}
