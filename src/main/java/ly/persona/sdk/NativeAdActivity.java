/*
 * Shows a native ad's tracking URL in the base activity's WebView, using the tracking URL, app id
 * and placement id passed as intent extras. onCreate reads the extras, lets the base class build
 * the screen, then reports an app click when an app id is present. A redirect URL recognized by
 * Clock ends the activity and is followed only when there is no app id. The JavaScript-facing
 * methods delegate to the base class.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import ly.persona.sdk.model.AdException;

public class NativeAdActivity
    extends AdActivity
{
    private String trackingUrl;
    private String appId;
    private String placementId;

    private boolean hasAppId()
    {
        return !TextUtils.isEmpty( appId );
    }

    /**
     * An ad that is not ready is reported to the listener if there is one, logged, and the
     * activity finishes.
     */
    @Override
    protected void checkAdReady()
    {
        NativeAd2 ad = getNativeAd();
        if ( !ad.isReady() )
        {
            if ( getAdListener() != null )
            {
                getAdListener().onAdFailed( AdException.create(
                    1, "Use load() first before show()" ) );
            }
            PersonaLogger.error( "Use load() first before show()" );
            finish();
        }
    }
    
    /* (non-Javadoc)
     * @see ly.persona.sdk.AdActivity#loadContent()
     */
    @Override
    protected void loadContent()
    {
        webView.loadUrl( trackingUrl );
    }

    /**
     * Resolves the ad once from the placement id and caches it in currentAd, so later calls reuse
     * it.
     */
    protected NativeAd2 getNativeAd()
    {
        if ( currentAd == null )
        {
            currentAd = NativeAd2.get( placementId );
        }
        return (NativeAd2) currentAd;
    }

    /**
     * The annotation marks this override as callable from page JavaScript; the body only
     * delegates, as do the other annotated overrides here.
     */
    @Override
    @JavascriptInterface
    public void skipAd()
    {
        super.skipAd();
    }

    /* (non-Javadoc)
     * @see ly.persona.sdk.AdActivity#reportClick()
     */
    @Override
    public void reportClick()
    {
        // Without an app id, no click is reported.
        if ( hasAppId() )
        {
            reportAppClick( appId );
        }
    }

    @Override
    @JavascriptInterface
    public void reportFinished()
    {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void closeAd()
    {
        super.closeAd();
    }

    @Override
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading( WebView webView, String redirectUrl )
            {
                PersonaLogger.debug( "RedirectUrl: " + redirectUrl );
                // A redirect URL always finishes the activity and is consumed. It goes to
                // handleRedirectUrl only when there is no app id and the activity is not already
                // finishing; other URLs get the default WebView handling.
                if ( Clock.isRedirectUrl( redirectUrl ) )
                {
                    if ( !hasAppId() )
                    {
                        if ( ActivityUtils.isFinishing( NativeAdActivity.this ) )
                        {
                            PersonaLogger.debug( "Activity is Finishing, Redirecting finished" );
                        }
                        else
                        {
                            handleRedirectUrl( redirectUrl );
                        }
                    }
                    else
                    {
                        PersonaLogger.debug( "Redirecting finished" );
                    }

                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading( webView, redirectUrl );
            }
        };
    }

    @Override
    @JavascriptInterface
    public void replay()
    {
        super.replay();
    }

    @JavascriptInterface
    @Deprecated
    @Override
    public void click()
    {
        super.click();
    }

    @JavascriptInterface
    @Deprecated
    @Override
    public void doAction( String eventString, String data )
    {
        super.doAction( eventString, data );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The extras are read before the base onCreate runs, so the fields are already set for any
        // hook on this class that it calls.
        Intent intent = getIntent();

        trackingUrl = intent.getStringExtra( "trackingUrl" );
        appId = intent.getStringExtra( "appId" );
        placementId = intent.getStringExtra( "placementId" );

        super.onCreate( savedInstanceState );

        reportClick();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Ad getAd()
    {
        return getNativeAd();
    }

}
