// Stand-in for Google Play Billing's BillingClient (com.android.billingclient), for the build and tests here.
// It answers as a store where nothing is paid: it lists each product asked for at a plain price ($0.99), or as
// a test put it in testProducts; it holds no purchases unless a test puts them in testPurchases; a billing flow
// is cancelled unless a test purchase of that product is set.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
    }

    /** Products and purchases a test sets; the store holds no other purchase. */
    public static final List<ProductDetails> testProducts = new ArrayList<>();
    public static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or an enablePendingPurchases call; the real builder throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports setup OK at once, inside this call; the real client first binds to the Play Store
     * service and reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : testPurchases) {
            if (params.getProductType().equals(p.getProductType())) list.add(p);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            String id = product.getProductId();
            String type = product.getProductType();
            ProductDetails listed = null;
            for (ProductDetails d : testProducts) {
                if (d.getProductId().equals(id) && d.getProductType().equals(type)) listed = d;
            }
            if (listed == null) {
                // a product no test set: listed by its id at a plain price
                boolean subs = ProductType.SUBS.equals(type);
                listed = new ProductDetails(id, type, id, subs ? null : new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990000, "USD"),
                    subs ? Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(null, "offer-" + id,
                        Collections.singletonList(new ProductDetails.PricingPhase("$0.99", 990000)))) : null);
            }
            list.add(listed);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * Answers through the listener before returning and shows no purchase screen; the real client
     * opens the Play purchase screen and reports the outcome later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams pdp : params.getProductDetailsParamsList()) {
            for (Purchase p : testPurchases) {
                if (p.getProducts().contains(pdp.getProductDetails().getProductId())) {
                    if (p.obfuscatedAccountId == null) p.obfuscatedAccountId = params.getObfuscatedAccountId();
                    List<Purchase> bought = new ArrayList<>();
                    bought.add(p);
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
                    return new BillingResult(BillingResponseCode.OK);
                }
            }
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase p : testPurchases) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                testPurchases.remove(p);
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase p : testPurchases) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                p.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }
}
