// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, for the build and tests here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
