/*
 * Stand-in for the offerwall SDK's base ad screen (part of its core, not in the tree): a WebView
 * that loads the ad's page, with the page's JavaScript calls (close, skip, click, replay, finished)
 * and the ad's listener told when it opens and closes.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.progress.CircularProgressView;

public abstract class AdActivity extends Activity {
    protected WebView webView;
    protected Ad currentAd;
    protected boolean adShown;
    private View progressView;

    protected abstract Ad getAd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout container = new RelativeLayout(this);
        setupLayout(container, savedInstanceState);
        setContentView(container);
        checkAdReady();
        if (!isFinishing()) {
            getAd().setShowing(true);
            loadContent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getAd().isShowing()) {
            getAd().setShowing(false);
            if (getAdListener() != null) {
                getAdListener().onAdClosed();
            }
            getAd().reloadIfRequired();
        }
    }

    protected void setupLayout(RelativeLayout container, Bundle savedInstanceState) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "Android");
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());
        // Under the progress view, when there is one.
        container.addView(webView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        styleLayout(container);
    }

    protected void styleLayout(RelativeLayout container) {
        container.setBackgroundColor(Color.WHITE);
    }

    protected void checkAdReady() {
        if (!getAd().isReady()) {
            finish();
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    protected WebChromeClient createChromeClient() {
        return new Ad.AdChromeClient();
    }

    protected void loadContent() {
        webView.loadUrl(getAd().getAdUrl());
    }

    protected AdListener getAdListener() {
        return getAd().getListener();
    }

    protected void addProgressView(RelativeLayout container) {
        progressView = new CircularProgressView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(progressView, lp);
    }

    protected void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /** A link out of the ad (a store page): opened outside, and the ad closes. */
    protected void handleRedirectUrl(String url) {
        openUrl(url);
        closeActivity();
    }

    protected void openUrl(String url) {
        Clock.openUrl(this, url);
    }

    protected void closeActivity() {
        finish();
    }

    protected void reportAppClick(String appId) {
        getAd().reportAdClicked(appId);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    // Called by the page's JavaScript (off the main thread).

    public void skipAd() {
        runOnUiThread(this::closeActivity);
    }

    public void closeAd() {
        runOnUiThread(this::closeActivity);
    }

    public void click() {
        reportClick();
    }

    public void doAction(String eventString, String data) {
        PersonaLogger.debug("doAction: " + eventString + " " + data);
    }

    public void replay() {
        runOnUiThread(this::loadContent);
    }

    public void reportClick() {
        getAd().reportAdClicked(getAd().getAdId());
        runOnUiThread(() -> {
            if (getAdListener() != null) {
                getAdListener().onAdClicked();
            }
        });
    }

    public void reportFinished() {
        runOnUiThread(() -> getAd().rewardUser());
    }
}
