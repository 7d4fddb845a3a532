// Stand-in for Purchase of the Play in-app billing v3 helper (see IabHelper): one order of a product.
package com.qualavik.mylittlepet.billing;

public class Purchase {
    String sku;
    String orderId;
    String developerPayload;
    String originalJson;
    String signature;
    int purchaseState;

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
