/*
 * Callback contract through which an interstitial ad instance reports initialization, loading,
 * showing and user interaction; every callback passes the instance, so one listener can tell
 * several instances apart.
 */
package app.ads;

import app.ads.errors.AdError;

public interface InterstitialAdListener {
    void onInterstitialInitSuccess(InterstitialAdInstance instance);

    void onInterstitialInitFailed(AdError error, InterstitialAdInstance instance);

    /**
     * Both load outcomes also report an elapsed time, and the failure variants, like the other
     * failed callbacks, carry an AdError.
     */
    void onInterstitialAdReady(InterstitialAdInstance instance, long elapsedTime);

    void onInterstitialAdLoadFailed(AdError error, InterstitialAdInstance instance, long elapsedTime);

    void onInterstitialAdShowSucceeded(InterstitialAdInstance instance);


    void onInterstitialAdShowFailed(AdError error, InterstitialAdInstance instance);

    void onInterstitialAdClicked(InterstitialAdInstance instance);

    void onInterstitialAdOpened(InterstitialAdInstance instance);

    void onInterstitialAdClosed(InterstitialAdInstance instance);

    void onInterstitialAdVisible(InterstitialAdInstance instance);

}
