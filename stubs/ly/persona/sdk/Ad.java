/*
 * Stand-in for the offerwall SDK's base ad class (part of its core, not in the tree): one
 * placement's id, listener and loading/showing state. Errors reach the listener's onAdFailed on
 * the main thread. There is no ad service here: an ad is ready only when the SDK is (Personaly.isReady).
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.AdException;

public abstract class Ad<T extends Ad<T, L>, L extends AdListener> {
    private String adId;
    private L listener;
    private boolean loading;
    private boolean loaded;
    private boolean ready;
    private boolean showing;

    public String getAdId() {
        return adId;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    public L getListener() {
        return listener;
    }

    @SuppressWarnings("unchecked")
    public T setListener(L listener) {
        this.listener = listener;
        return (T) this;
    }

    public boolean isReady() {
        return Personaly.isReady();
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    boolean hasAds() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Set by the ad's screen when it opens and closes. */
    void setShowing(boolean showing) {
        this.showing = showing;
        onShowingChanged(showing);
    }

    void onShowingChanged(boolean isShowing) {
    }

    /** The page the ad's screen loads. */
    String getAdUrl() {
        return buildUrl();
    }

    String buildUrl() {
        return null;
    }

    /** Parameters the ad service gives a placement; there is none here. */
    Map<String, String> getServerParams() {
        return Collections.emptyMap();
    }

    String getOfferId() {
        return null;
    }

    protected void clear() {
        loading = false;
        loaded = false;
        ready = false;
    }

    void reloadIfRequired() {
    }

    protected void rewardUser() {
    }

    void reportAdClicked(String impressionId) {
        log("ad clicked: " + impressionId);
    }

    void reportImpressionStarted(String impressionId) {
        log("impression started: " + impressionId);
    }

    void reportImpressionFinished(String impressionId) {
        log("impression finished: " + impressionId);
    }

    void notifyError(final AdException error) {
        log(error.getErrorCode() + " " + error.getMessage());
        final L l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailed(error));
        }
    }

    void onError(AdException error) {
        notifyError(error);
    }

    void notifyAdFailed(AdException error) {
        notifyError(error);
    }

    void log(String message) {
        PersonaLogger.info(getClass().getSimpleName(), message);
    }

    void logMessage(String message) {
        log(message);
    }

    /** Chrome client of an ad's page: onPageLoaded once the page has loaded fully. */
    public static class AdChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                onPageLoaded();
            }
        }

        public void onPageLoaded() {
        }
    }
}
