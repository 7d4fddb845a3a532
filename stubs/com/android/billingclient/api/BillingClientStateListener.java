// Stand-in for Google Play Billing's BillingClientStateListener, for the build and tests here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();
    void onBillingSetupFinished(BillingResult billingResult);
}
