/*
 * Wraps one Facebook Audience Network native ad as a BaseNativeAdItem. The constructor creates the
 * NativeAd from the audience_ad_id string and sets an expiry 30 minutes ahead. loadAd starts the
 * request with this object as listener, and the outcome goes to the base class's fireOnSuccess or
 * fireOnError. After a load, setContentView binds the ad's text, media, icon and AdChoices view
 * into a view inflated from layoutId, then registers it for clicks. One NativeAd is reused across
 * binds, so each bind first unregisters the previous view.
 */
package com.qualavik.mylittlepet.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

// Facebook Native 광고
class FBNativeAdItem(context:Context) : BaseNativeAdItem(), NativeAdListener {
    companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, counted from construction rather than from a successful
         * load.
         */
        const val EXPIRE_TIME = 30 * 60 * 1000L     // 30분
    }
    private val nativeAd : NativeAd

    init {
        // Expiry is fixed when the item is created, so time spent waiting in loadAd counts against
        // it.
        expireTime = System.currentTimeMillis() + EXPIRE_TIME
        nativeAd = NativeAd(context, context.getString(R.string.audience_ad_id) )
    }

    override fun loadAd() {
        // Passing this as listener routes the SDK's load result to onAdLoaded or onError below.
        nativeAd.loadAd( nativeAd.buildLoadAdConfig().withAdListener(this).build() )
    }

    override val layoutId: Int
        get() = R.layout.view_fb_native_ad

    /**
     * contentView must contain every id looked up here, as in the layoutId layout; findViewById
     * into a non-null type fails if one is absent.
     */
    override fun setContentView(contentView: ViewGroup) {
        // Unregister last ad
        nativeAd.unregisterView()

        val adView = contentView.findViewById<NativeAdLayout>(R.id.native_ad_container)

        val margin = getDp2px(17f)
        // Media width is the display width minus a margin on each side.
        val imgW = DisplayUtil.getDisplayWidth(false) - margin * 2
        // Height keeps a 0.56 ratio of width: with a 1080 px display and a 51 px margin, imgW =
        // 978 and imgH = 547 (547.68 truncated).
        val imgH = (imgW * 0.56f).toInt()

        val mediaLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgH)
        mediaLayoutParams.setMargins(margin, 0, margin, 0)

        val nativeAdMedia: MediaView = contentView.findViewById(R.id.native_ad_media)
        nativeAdMedia.layoutParams = mediaLayoutParams

        val nativeAdTitle: TextView = contentView.findViewById(R.id.native_ad_title)
        val nativeAdBody: TextView = contentView.findViewById(R.id.native_ad_body)
        val nativeAdSocialContext: TextView = contentView.findViewById(R.id.native_ad_social_context)
        val nativeAdCallToAction: Button = contentView.findViewById(R.id.native_ad_call_to_action)

        val dr = petFaceDrawable
        // setCompoundDrawables draws nothing until bounds are set, so the intrinsic size is
        // applied first. A null petFaceDrawable leaves the button without an icon.
        if (dr != null) {
            val h = dr.intrinsicHeight
            dr.setBounds(0, 0, dr.intrinsicWidth, h)
        }
        nativeAdCallToAction.setCompoundDrawables(dr, null, null, null)

        val nativeAdIcon: MediaView = contentView.findViewById(R.id.native_ad_icon)

        val adChoicesContainer: LinearLayout = contentView.findViewById(R.id.ad_choices_container)
        val adChoicesView = AdOptionsView(contentView.context, nativeAd, adView)
        // Clearing first keeps repeated binds from stacking several AdOptionsViews in the
        // container.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adChoicesView)

        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        nativeAdSocialContext.text = nativeAd.adSocialContext
        nativeAdCallToAction.text = nativeAd.adCallToAction

        // Add the clickable children registered with the Ad
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdTitle)
        // Only the title and the call-to-action button are clickable; media and icon go to
        // registerViewForInteraction as separate arguments.
        clickableViews.add(nativeAdCallToAction)

        // Register the ad and make it clickable
        nativeAd.registerViewForInteraction(contentView, nativeAdMedia, nativeAdIcon, clickableViews)
    }

    override fun onAdLoaded(ad: Ad) {
        fireOnSuccess()
    }

    override fun onError(ad: Ad, adError: AdError) {
        // Only the SDK's error message text is passed on; the AdError code is dropped.
        fireOnError(adError.errorMessage)
    }

    override fun onAdClicked(ad: Ad) {
    }

    override fun onLoggingImpression(ad: Ad) {
    }

    override fun onMediaDownloaded(ad: Ad) {
    }
}
