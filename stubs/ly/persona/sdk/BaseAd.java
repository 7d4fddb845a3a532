/*
 * Stand-in for the offerwall SDK's base of ads that are loaded before they show (part of its core,
 * not in the tree): ready once the SDK is ready and a load has succeeded.
 */
package ly.persona.sdk;

import ly.persona.sdk.listener.AdListener;

public abstract class BaseAd<T extends BaseAd<T, L>, L extends AdListener> extends Ad<T, L> {

    @Override
    public boolean isReady() {
        return super.isReady() && isLoaded();
    }

    /** Drops what was loaded. */
    protected void clearCache() {
        clear();
        onRelease();
    }

    protected void onRelease() {
    }
}
