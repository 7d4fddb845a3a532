/*
 * Base listener for ad loading, failure, show, click, close and reward; every callback is empty
 * until a subclass overrides it.
 */
package ly.persona.sdk.listener;

import ly.persona.sdk.model.Impression;

@SuppressWarnings({"unused", "EmptyMethod"})
public class AdListener {

    public void onAdStartLoading() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailed(Throwable tr) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdShowed() {
    }

    public void onAdRewarded(Impression impression) {
    }
}
