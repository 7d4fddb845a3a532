// Stand-in for Google Play Billing's Purchase, for the build and tests here: only a test makes one
// (and puts it in BillingClient.testPurchases); the stand-in store has no purchases of its own.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final String productType;
    private final String purchaseToken;
    /** the account id of the purchase flow that bought it, unless the test gave one */
    String obfuscatedAccountId;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    public Purchase(String productId, String productType, String purchaseToken, String obfuscatedAccountId) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .put("purchaseTime", purchaseTime).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public String getSignature() {
        return "";
    }

    public String getOrderId() {
        return null;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
