/*
 * Shows an offer wall page in the base activity's WebView for the OfferWallAd named by the
 * "OfferWallAd" intent extra, and reports progress to the ad listener as it goes. loadContent
 * shows a progress view and signals that loading has started. The chrome client's onPageLoaded
 * hides the progress and signals loaded, and the WebView client signals showed on each finished
 * page and failure on load errors. Redirect URLs recognized by Clock go to handleRedirectUrl
 * without leaving the activity. The JavaScript-facing methods delegate to the base class.
 */
package ly.persona.sdk;

import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import ly.persona.sdk.model.AdException;

public final class OfferWallActivity
    extends AdActivity
{

    /**
     * The progress view is added before the base layout runs.
     */
    @Override
    protected void setupLayout( RelativeLayout container, Bundle savedInstanceState )
    {
        addProgressView( container );
        super.setupLayout( container, savedInstanceState );
    }

    /**
     * An ad that is not ready is reported to the listener if there is one, logged, and the
     * activity finishes.
     */
    @Override
    protected void checkAdReady()
    {
        // ready to show?
        OfferWallAd ad = getOfferWallAd();
        if ( !ad.isReady() )
        {
            if ( getAdListener() != null )
            {
                getAdListener().onAdFailed( AdException.create( 1,
                                                    "You need to setAppId() first" ) );
            }
            // exit the ad
            PersonaLogger.error( "You need to setAppId() first" );
            finish();
        }
    }

    @Override
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient()
        {
            @Override
            public void onPageFinished( WebView view, String url )
            {
                // Fires for every finished page load, later navigations included, so onAdShowed
                // can be reported more than once.
                super.onPageFinished( view, url );
                if ( getAdListener() != null )
                {
                    getAdListener().onAdShowed();
                }
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
                // Every load error is reported as a failure with the same message, whatever the
                // error code.
                super.onReceivedError( view, errorCode, description, failingUrl );
                if ( getAdListener() != null )
                {
                    getAdListener().onAdFailed( AdException.create( 3,
                                                        "Error while loading" ) );
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView webView, String redirectUrl )
            {
                PersonaLogger.debug( "shouldOverrideUrlLoading: " + redirectUrl );
                // Redirect URLs are consumed so the WebView does not load them, and unlike the
                // native ad screen this activity stays open.
                if ( Clock.isRedirectUrl( redirectUrl ) )
                {
                    handleRedirectUrl( redirectUrl );
                    return true;
                }
                return super.shouldOverrideUrlLoading( webView, redirectUrl );
            }
        };
    }

    @Override
    @JavascriptInterface
    public void skipAd()
    {
        super.skipAd();
    }

    @Override
    protected WebChromeClient createChromeClient()
    {
        return new Ad.AdChromeClient()
        {
            @Override
            public void onPageLoaded()
            {
                // The progress view is removed before listeners hear that the page has loaded.
                hideProgress();

                if ( getAdListener() != null )
                {
                    getAdListener().onAdLoaded();
                }
            }

            @Override
            public boolean onConsoleMessage( ConsoleMessage cm )
            {
                // Forwards page console output, with its source and line, to the SDK logger;
                // returning true marks the message as handled.
                PersonaLogger.info( "chromium", cm.message() + " at " +
                    cm.sourceId() + ":" +
                    cm.lineNumber() );
                return true;
            }
        };
    }

    /* (non-Javadoc)
     * @see ly.persona.sdk.AdActivity#loadContent()
     */
    @Override
    protected void loadContent()
    {
        // Progress is shown and listeners are notified before the base class starts loading.
        showProgress();
        if ( getAdListener() != null )
        {
            getAdListener().onAdStartLoading();
        }
        super.loadContent();
    }

    protected OfferWallAd getOfferWallAd()
    {
        // Resolves the ad once from the intent extra and caches it in currentAd.
        if ( currentAd == null )
        {
            currentAd = OfferWallAd.get(
                getIntent().getStringExtra(
                    "OfferWallAd" ) );
        }
        return (OfferWallAd) currentAd;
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

    // called by web view js
    @JavascriptInterface
    @Override
    public void closeAd()
    {
        super.closeAd();
    }

    @Override
    @JavascriptInterface
    public void replay()
    {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void reportClick()
    {
        super.reportClick();
    }

    /* (non-Javadoc)
     * @see ly.persona.sdk.AdActivity#reportFinished()
     */
    @Override
    @JavascriptInterface
    public void reportFinished()
    {
        super.reportFinished();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Ad getAd()
    {
        return getOfferWallAd();
    }

}
