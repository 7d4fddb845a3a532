/*
 * Stand-in for the Persona.ly offer wall, for the build and tests here (see Personaly.java):
 * show() loads nothing and reports onAdFailed to the listener.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;

import ly.persona.sdk.listener.AdListener;

public final class OfferWallAd {
    private AdListener listener;

    public static OfferWallAd get(String adId) {
        return new OfferWallAd();
    }

    public OfferWallAd setListener(AdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    l.onAdFailed(new IllegalStateException("no offer wall")));
        }
    }
}
