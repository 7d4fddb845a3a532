/*
 * Loads one native ad through the Google Mobile Ads SDK and binds it into a NativeAdView layout.
 * loadAd builds an AdLoader whose callbacks store the loaded NativeAd and report success or
 * failure to the listener held by the base class. After success, a caller passes the inflated
 * layout to setContentView, which fills the asset views and then attaches the ad. Binding before a
 * load has finished does nothing.
 */
package com.qualavik.mylittlepet.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class AdmobNativeAdItem : BaseNativeAdItem() {
    private var nativeAd: NativeAd? = null

    companion object {
        /**
         * Lifetime of an item: 60 * 5 * 1000 = 300000 ms, five minutes.
         */
        const val EXPIRE_TIME = (60 * 5 * 1000).toLong()
        const val APPI_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"
        const val TEST_AD_ID = "ca-app-pub-3940256099942544/2247696110"
        const val REAL_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

    init {
        // The clock starts at construction, not when the ad arrives, so a slow load uses up part
        // of the five minutes.
        expireTime = System.currentTimeMillis() + EXPIRE_TIME
    }

    override val layoutId: Int
        get() = R.layout.view_admob_unified_native_ad

    override val isExtraLayout: Boolean
        get() = false

    override fun loadAd() {
        val context = AppInstance.context
        MobileAds.initialize(context)
        // Dev builds request the test ad unit and other builds the real one; MobileAds.initialize
        // runs on each call to loadAd.
        val builder = AdLoader.Builder(context, if (Constants.IS_DEV_MODE) TEST_AD_ID else REAL_AD_ID)
        // The ad is stored before fireOnSuccess so that a listener binding views at once finds
        // nativeAd set.
        builder.forNativeAd { nativeAdParam -> // OnNativeAdLoadedListener implementation.
            nativeAd = nativeAdParam
            fireOnSuccess()
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                fireOnError("Admob Error : $loadAdError")
            }
        }).withNativeAdOptions(NativeAdOptions.Builder().build())
        val adLoader = builder.build()
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    override fun setContentView(contentView: ViewGroup) {
        setAppInstallAdView(contentView)
    }

    fun setAppInstallAdView(contentView: ViewGroup) {
        if (nativeAd == null) {
            return
        }
        // The layout must contain a NativeAdView with id ad_view, or this cast throws.
        val adView = contentView.findViewById<View>(R.id.ad_view) as NativeAdView

        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.bodyView = adView.findViewById(R.id.appinstall_body)
        val button = adView.findViewById<Button>(R.id.appinstall_call_to_action)
        adView.callToActionView = button
        // setCompoundDrawables draws nothing unless bounds are set, so the pet face is sized to
        // its intrinsic width and height; a null drawable leaves the button without a left
        // drawable.
        val drawable = petFaceDrawable
        if (drawable != null) {
            val height = drawable.intrinsicHeight
            drawable.setBounds(0, 0, drawable.intrinsicWidth, height)
        }
        button.setCompoundDrawables(drawable, null, null, null)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)
        adView.priceView = adView.findViewById(R.id.appinstall_price)
        adView.storeView = adView.findViewById(R.id.appinstall_store)
        (adView.headlineView as TextView).text = nativeAd!!.headline
        (adView.bodyView as TextView).text = nativeAd!!.body
        (adView.callToActionView as Button).text = nativeAd!!.callToAction
        val icon = adView.iconView as ImageView?
        if (icon != null) {
            icon.setImageDrawable(nativeAd!!.icon?.drawable)
        }
        val mediaView = adView.findViewById<MediaView>(R.id.appinstall_media)
        val image = adView.findViewById<ImageView>(R.id.appinstall_image)
        // The image fills the width less 34dp at a 250:175 ratio; e.g. 1080 px with 34dp = 102 px
        // gives 978, and 978 * 175 / 250 = 684 px after integer division.
        val marginSize = DisplayUtil.getDisplayWidth(false) - getDp2px(34f)
        val imageHeight = marginSize * 175 / 250
        val imageParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight)
        if (mediaView != null) {
            // The media view is hidden and the first static image is shown instead; with no images
            // the ImageView keeps whatever drawable it had.
            mediaView.visibility = View.GONE
        }
        if (image != null) {
            adView.imageView = image
            image.layoutParams = imageParam
            if (!nativeAd!!.images.isEmpty()) {
                image.setImageDrawable(nativeAd!!.images[0].drawable)
            }
        }

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd!!.price == null) {
            // INVISIBLE rather than GONE keeps the space of a missing price or store, so the
            // layout does not shift.
            adView.priceView?.visibility = View.INVISIBLE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView?)?.text = nativeAd!!.price
        }
        if (nativeAd!!.store == null) {
            adView.storeView?.visibility = View.INVISIBLE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView?)?.text = nativeAd!!.store
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd!!)
    }

}
