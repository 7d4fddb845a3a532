/*
 * Preloads Audience Network rewarded videos and shows one when the adapter is started. init and
 * start call loadVideo, which uses requestingVideoAd as the marker for a load in flight.
 * onAdLoaded stores the result in loadedVideoAd, and checkShowVideoAd moves it to shownVideoAd,
 * shows it, reports success and starts the next preload. Ads are destroyed when they are replaced
 * or fail, or when the shown one is closed, which also calls notifyNeedRefresh.
 */
package com.qualavik.mylittlepet.videoad

import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardData
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookVideoAdAdapter(var placementId: String) : VideoAdAdapter(), RewardedVideoAdListener {
    var baseActivity : BaseAppActivity? = null

    /**
     * The three slots hold an ad being loaded, one that is loaded but not shown, and the one on
     * screen; an ad moves through them in that order.
     */
    var requestingVideoAd: RewardedVideoAd? = null
    var loadedVideoAd: RewardedVideoAd? = null
    private var shownVideoAd: RewardedVideoAd? = null

    override fun init(activity: BaseAppActivity, extParam: String?) {
        setExtParam(extParam)
        baseActivity = activity
        loadVideo()
    }

    override fun start(activity: BaseAppActivity, listener: VideoAdAdapterListener?) {
        super.start(activity, listener)

        if (loadedVideoAd != null) {
            // When an ad is already loaded, showing is deferred through a DelayCommand instead of
            // running inside start.
            DelayCommand(10).listener { checkShowVideoAd() }.execute()
        } else {
            loadVideo()
        }
    }


    fun loadVideo() {
        // Only one load runs at a time; onAdLoaded and onError clear this marker.
        if (requestingVideoAd != null) {
            return
        }

        val ad = RewardedVideoAd(baseActivity, placementId)
        val cfg = ad.buildLoadAdConfig()
            .withAdListener(this)
            .withRewardData(RewardData(adUserId, "1"))
            .build()

        ad.loadAd(cfg)

        this.requestingVideoAd = ad
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewardedVideoClosed() {
        shownVideoAd?.destroy()
        shownVideoAd = null
        notifyNeedRefresh()
    }

    override fun onError(ad: Ad, adError: AdError) {
        requestingVideoAd = null
        if (ad === shownVideoAd) shownVideoAd = null
        ad.destroy()
        // Only a no-fill error is reported with noAd true; every other error reports noAd false.
        var error = AdError.NO_FILL == adError
        handleAdResult(false, error)
    }

    override fun onAdLoaded(ad: Ad) {
        // A previously loaded ad that was never shown is destroyed when a different ad replaces
        // it.
        loadedVideoAd?.let { if (it !== ad) it.destroy() }
        loadedVideoAd = ad as RewardedVideoAd
        checkShowVideoAd()
        requestingVideoAd = null
    }

    override fun onAdClicked(ad: Ad) {
    }

    override fun onLoggingImpression(ad: Ad) {
    }

    fun checkShowVideoAd() {
        // If the adapter is not started, the ad stays in loadedVideoAd for the next start.
        if (!isStarted) return

        loadedVideoAd?.let { videoAd ->
            loadedVideoAd = null
            shownVideoAd?.destroy()
            shownVideoAd = videoAd
            videoAd.show()
        }
        handleAdResult(true, false)
        // Starts loading the next ad after a show, so a later start can use it.
        loadVideo()
    }

    override fun getName(): String {
        return "Facebook"
    }

}
