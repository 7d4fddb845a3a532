/*
 * Defines the contract for a store-specific billing adapter. Subclasses implement setup, purchase,
 * consume, inventory and price lookups and report outcomes asynchronously through Listener. init
 * stores the context and listener before calling initAdapterModule, so a subclass can use both
 * during setup; close reverses this after closeAdapterModule.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public abstract class InAppAdapter {
    /**
     * Each callback passes the reporting adapter; the init result carries an InAppBilling.State
     * and the others carry a success flag.
     */
    public static interface Listener {
        void onInAppAdapterInitResult(InAppAdapter adapter, InAppBilling.State state);
        void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success);
        void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success);
        void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success);
    }

    Context context;
    Listener listener;

    public abstract boolean initAdapterModule();
    public abstract void closeAdapterModule();

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract JSONObject getPurchaseData();
    public abstract boolean hasPurchase();
    public abstract String getCurrentProductId();

    public abstract void queryInventory(List<String> skus);

    public abstract void consumePurchase(Activity activity);
    public abstract void requestPurchase(Activity activity, String productId, String extraData, int reqCode);

    public abstract String getItemPrice(String productId);
    public abstract boolean hasItemPrice(String productId);

    public abstract String getItemPriceCurrency(String productId);
    public abstract double getItemPriceDouble(String productId);

    public boolean init(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;

        return initAdapterModule();
    }

    public void close() {
        closeAdapterModule();
        // Cleared only after closeAdapterModule, so the module can still use them while shutting
        // down.
        this.context = null;
        this.listener = null;
    }

}
