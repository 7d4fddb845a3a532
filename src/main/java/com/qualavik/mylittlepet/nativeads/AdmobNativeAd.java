/*
 * Loads one AdMob unified native ad and binds it into the view_admob_unified_native_ad layout.
 * loadAd initialises the Mobile Ads SDK and picks an ad unit id by dev mode. It then builds an
 * AdLoader whose callbacks either store the ad and fire success, or fire an error carrying the
 * code. The request is tagged child-directed according to the COPPA flag and the user's age.
 * setContentView, through bindAdView, dereferences nativeAd, so it must run only after a
 * successful load. The item counts as expired five minutes after construction.
 */
package com.qualavik.mylittlepet.nativeads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import util.DisplayUtil;

import java.util.List;

public class AdmobNativeAd extends NativeAdItem {
    /**
     * Assigned only by the load callback, so it stays null until an ad arrives.
     */
    UnifiedNativeAd nativeAd;

    public AdmobNativeAd() {
        super();

        // Measured from construction, not from when the ad finishes loading.
        expireTime = System.currentTimeMillis() + 300000; // 5 minutes
    }

    void bindAdView(ViewGroup parentView) {
        // The parent must contain a UnifiedNativeAdView with id ad_view, otherwise the calls below
        // throw NullPointerException.
        UnifiedNativeAdView adView = parentView.findViewById(R.id.ad_view);

        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));

        Button buttonView = (Button) adView.findViewById(R.id.appinstall_call_to_action);
        adView.setCallToActionView(buttonView);
        // The icon is a random pet image from the base class. setCompoundDrawables does not size
        // drawables, so bounds are set to the intrinsic size first. A null icon leaves the button
        // without a left drawable.
        Drawable iconDrawable = createIconDrawable();
        if (iconDrawable != null) {
            int iconSize = iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconSize);
        }
        buttonView.setCompoundDrawables(iconDrawable, null, null, null);

        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Null-checked so a layout without an icon view still binds.
        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            NativeAd.Image iconImg = nativeAd.getIcon();
            iconView.setImageDrawable(iconImg != null ? iconImg.getDrawable() : null);
        }

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);
        // The media area is full width minus a 34dp margin, at a 250:175 (10:7) ratio. Multiplying
        // before dividing keeps integer precision. For example, a 1080 px width with
        // PixelFromDP(34) returning 102 gives 978 * 175 / 250 = 684 px.
        int thumbHeight = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(34)) * 175 / 250;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight);

        // A video ad shows the MediaView and hides the static image; any other ad hides the
        // MediaView and shows its first image instead.
        if (vc.hasVideoContent()) {
            if (mediaView != null) {
                mediaView.setLayoutParams(params);
                adView.setMediaView(mediaView);
            }
            if (mainImageView != null) {
                mainImageView.setVisibility(View.GONE);
            }
        } else {
            if (mediaView != null)
                mediaView.setVisibility(View.GONE);
            if (mainImageView != null) {
                adView.setImageView(mainImageView);
                mainImageView.setLayoutParams(params);
                List<NativeAd.Image> images = nativeAd.getImages();
                // With no images, the image view keeps its size but shows nothing.
                if (images.size() > 0)
                    mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // INVISIBLE rather than GONE keeps the row's layout space even when the ad has no price or
        // store.
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
        }

        // Registers the ad with the view after every asset view is assigned, so the SDK can attach
        // click and impression handling to them.
        adView.setNativeAd(nativeAd);

    }

    @Override
    public void loadAd() {
        Context context = AppState.getInstance().getContext();

        // The SDK is initialised on every load call, before the AdLoader is built.
        MobileAds.initialize(AppState.getInstance().getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        String adId;

        // Dev mode and release builds request different ad unit ids.
        if (PetUtils.IS_DEV_MODE) {
            adId = "ca-app-pub-3940256099942544/2247696110";
        } else {
            adId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        }

        AdLoader adLoader = new AdLoader.Builder(context, adId)
            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // The ad is stored before success fires, so a listener that binds the view
                    // immediately finds nativeAd set.
                    nativeAd = unifiedNativeAd;
                    fireOnSuccess();
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The numeric AdMob error code is carried only inside the message text.
                    fireOnError("Admob Error : " + errorCode);
                }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder().build())
            .build();

        // The request is child-directed only when COPPA applies and the user is under 13. For
        // example, COPPA on with age 10 gives true, while age 15 or COPPA off gives false.
        boolean isChildDirected = RawDataCache.getInstance().isCOPPAApplied();
        if (isChildDirected)
            isChildDirected  = PetUtils.getUserAge() < 13;

        adLoader.loadAd(new AdRequest.Builder().tagForChildDirectedTreatment(isChildDirected).build());
    }

    @Override
    public void setContentView(ViewGroup parentView) {
        bindAdView(parentView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_admob_unified_native_ad;
    }

    @Override
    public boolean isExtraLayout() {
        return false;
    }
}
