// Stand-in for the AdColony SDK: a filled interstitial (none is ever filled here).
package com.adcolony.sdk;

public abstract class AdColonyInterstitial {
    public abstract boolean show();
}
