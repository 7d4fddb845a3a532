/*
 * Shows a popup offer as a transparent overlay, so its page is drawn over whatever lies beneath
 * the activity. After the base layout it reports an impression, and the first finished page
 * reports onAdShowed. A finished page whose URL is a redirect goes to handleRedirectUrl. Every
 * click entry point from page JavaScript funnels into click, which reports the click under the
 * impression id and opens the tracking URL, while closing only finishes the activity.
 */
package ly.persona.sdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import ly.persona.sdk.model.AdException;

public final class PopupOfferActivity
    extends AdActivity
{

    @Override
    protected void setupLayout( RelativeLayout container, Bundle savedInstanceState )
    {
        super.setupLayout( container, savedInstanceState );

        // The impression is reported right after the base layout, before the page loads.
        reportImpression();
    }

    @Override
    protected void checkAdReady()
    {
        // ready to show?
        PopupOfferAd ad = getPopupOfferAd();
        if ( !ad.isReady() )
        {
            if ( getAdListener() != null )
            {
                getAdListener().onAdFailed( AdException.create( 1,
                                                    "placementId should not be empty." ) );
            }
            // exit the ad
            PersonaLogger.error( "placementId should not be empty." );
            finish();
        }
    }

    /**
     * The WebView, its container and the window background are all made transparent, so only the
     * page's own content is opaque.
     */
    @Override
    protected void styleLayout( RelativeLayout container )
    {
        super.styleLayout( container );

        webView.setBackgroundColor( Color.TRANSPARENT );
        container.setBackgroundColor( Color.TRANSPARENT );

        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    }

    @Override
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public void onPageFinished( WebView view, String url )
            {
                super.onPageFinished( view, url );
                // adShown limits onAdShowed to the first finished page, even when the page
                // navigates again.
                if ( getAdListener() != null && !adShown )
                {
                    getAdListener().onAdShowed();
                    adShown = true;
                }

                // The redirect is detected only after the page has finished, so the redirect page
                // itself loads first.
                if ( Clock.isRedirectUrl( url ) )
                {
                    handleRedirectUrl( url );
                }
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
                super.onReceivedError( view, errorCode, description, failingUrl );

                if ( getAdListener() != null )
                {
                    getAdListener().onAdFailed( AdException.create( 3,
                                                        "Error while loading" ) );
                }
            }
        };
    }

    /**
     * Resolves the ad once from the "PopupOfferAd" intent extra and caches it in currentAd.
     */
    protected PopupOfferAd getPopupOfferAd()
    {
        if ( currentAd == null )
        {
            currentAd = PopupOfferAd.get( getIntent()
                .getStringExtra(
                    "PopupOfferAd" ) );
        }
        return (PopupOfferAd) currentAd;
    }

    protected void reportImpression()
    {
        // report impression
        getPopupOfferAd().reportImpressionStarted( getPopupOfferAd().getImpressionId() );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    @JavascriptInterface
    public void replay()
    {
        super.replay();
    }

    @JavascriptInterface
    @Override
    public void click()
    {
        // Reads the tracking URL and reports the click under the current impression id before
        // opening the URL.
        String trackingUrl = getPopupOfferAd().getTrackingUrl();
        getPopupOfferAd().reportAdClicked(
            getPopupOfferAd().getImpressionId() );
        openUrl( trackingUrl );
    }

    // called by web view js
    @JavascriptInterface
    public void click( String clickData )
    {
        // The click data from JavaScript is not passed on; this takes the same path as click().
        click();
    }

    @JavascriptInterface
    @Override
    public void reportClick()
    {
        // Reports through click, so a click report also opens the tracking URL.
        click();
    }

    @JavascriptInterface
    @Override
    public void reportFinished()
    {
        super.reportFinished();
    }

    @JavascriptInterface
    @Override
    public void closeAd()
    {
        super.closeAd();
    }

    @JavascriptInterface
    @Deprecated
    @Override
    public void doAction( String eventString, String data )
    {
        super.doAction( eventString, data );
    }

    @JavascriptInterface
    @Override
    public void skipAd()
    {
        super.skipAd();
    }

    /**
     * Closing only finishes this activity.
     */
    @Override
    protected void closeActivity()
    {
        finish();
    }

    @Override
    protected Ad getAd()
    {
        return getPopupOfferAd();
    }

}
