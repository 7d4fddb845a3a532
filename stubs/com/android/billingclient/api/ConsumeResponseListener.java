// Stand-in for Google Play Billing's ConsumeResponseListener, for the build and tests here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
