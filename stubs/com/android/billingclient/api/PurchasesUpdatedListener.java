// Stand-in for Google Play Billing's PurchasesUpdatedListener, for the build and tests here.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
