/*
 * Wraps one Audience Network native ad. The constructor applies the child-directed setting,
 * creates the ad from the audience_ad_id string resource and registers this object as its
 * listener. loadAd starts the request, and the load and error callbacks forward to the base class
 * fire methods. setContentView fills the view_fb_native_ad layout and registers it for
 * interaction. The item expires 30 minutes after construction.
 */
package com.qualavik.mylittlepet.nativeads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAd extends NativeAdItem implements NativeAdListener {
    /**
     * Created in the constructor, so it is non-null for the object's whole life.
     */
    NativeAd fbNativeAd;

    public FacebookNativeAd(Context context) {
        super();

        // Measured from construction, not from load completion.
        expireTime = System.currentTimeMillis() + 1800000; // 30분

        // AdSettings is static, so this flag affects every Audience Network request in the
        // process. When COPPA does not apply, any earlier value is left as it was.
        if (RawDataCache.getInstance().isCOPPAApplied())
            AdSettings.setIsChildDirected((PetUtils.getUserAge() < PetUtils.getCOPPAAge()));

        fbNativeAd = new NativeAd(context, context.getString(R.string.audience_ad_id));
        // The listener is set before loadAd can run, so no load result is missed.
        fbNativeAd.setAdListener(this);
    }

    @Override
    public void loadAd() {
        fbNativeAd.loadAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        fireOnSuccess();
    }

    /**
     * The click, impression and media callbacks are required by NativeAdListener but need no
     * action here.
     */
    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {
        fireOnError(error.getErrorMessage());
    }

    @Override
    public void setContentView(ViewGroup container) {
       // Unregistering first lets the same ad be bound again, for example into a recycled
       // container, without keeping the earlier registration.
       fbNativeAd.unregisterView();

       int margin = DisplayUtil.PixelFromDP(17);
       int mediaWidth = DisplayUtil.getDisplayWidth(false) - margin * 2;
       // The ratio 0.56 approximates 9/16. For example, a 1080 px width with a 51 px margin gives
       // 978 * 0.56 = 547.68, truncated to 547 px.
       int mediaHeight = (int)(mediaWidth * 0.56f); // 16:9 video
       LinearLayout.LayoutParams mediaParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mediaHeight);
       mediaParam.setMargins(margin, 0, margin, 0);

       MediaView nativeAdMedia = container.findViewById(R.id.native_ad_media);
       nativeAdMedia.setLayoutParams(mediaParam);

       TextView nativeAdTitle = container.findViewById(R.id.native_ad_title);
       TextView nativeAdBody = container.findViewById(R.id.native_ad_body);
       TextView nativeAdSocialContext = container.findViewById(R.id.native_ad_social_context);
       Button nativeAdCallToAction = container.findViewById(R.id.native_ad_call_to_action);
       Drawable appIcon = createIconDrawable();
       if (appIcon != null) {
           int iconSize = appIcon.getIntrinsicHeight();
           appIcon.setBounds(0, 0, appIcon.getIntrinsicWidth(), iconSize);
       }
       nativeAdCallToAction.setCompoundDrawables(appIcon, null, null, null);

       AdIconView nativeAdIcon = container.findViewById(R.id.native_ad_icon);
       LinearLayout adChoicesContainer = container.findViewById(R.id.ad_choices_container);

       // Clearing first stops repeated binds from stacking extra AdChoices views.
       adChoicesContainer.removeAllViews();
       AdChoicesView adChoicesView = new AdChoicesView(container.getContext(), fbNativeAd, true);
       adChoicesContainer.addView(adChoicesView);

       nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
       nativeAdBody.setText(fbNativeAd.getAdBodyText());
       nativeAdSocialContext.setText(fbNativeAd.getAdSocialContext());
       nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

       // Only the title, body and call-to-action are clickable; the media and icon views are
       // passed to registerViewForInteraction separately.
       List<View> clickableViews = new ArrayList<View>();
       clickableViews.add(nativeAdTitle);
       clickableViews.add(nativeAdBody);
       clickableViews.add(nativeAdCallToAction);

       fbNativeAd.registerViewForInteraction(container, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fb_native_ad;
    }
}
