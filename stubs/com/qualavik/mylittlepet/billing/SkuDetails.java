// Stand-in for SkuDetails of the Play in-app billing v3 helper (see IabHelper): a product and its price.
package com.qualavik.mylittlepet.billing;

public class SkuDetails {
    String price;
    String priceCurrencyCode;
    long priceAmountMicros;

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
