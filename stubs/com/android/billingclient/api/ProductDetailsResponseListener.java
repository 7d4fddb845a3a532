// Stand-in for Google Play Billing's ProductDetailsResponseListener, for the build and tests here.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
