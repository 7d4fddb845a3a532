/*
 * Implements the billing adapter on top of IabHelper. initAdapterModule creates the helper and
 * starts setup, and a successful setup triggers an inventory query whose first purchase in state 0
 * becomes the pending purchase. A successful purchase flow replaces that pending purchase, and a
 * successful consume clears it together with the stored fallback order id. Price lookups read
 * skuDetailsMap, which queryInventory fills. Outcomes go back through the inherited listener, and
 * handleActivityResult passes activity results on to the helper.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Intent;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import util.Dialogs;
import util.Logger;
import util.PrefStore;
import util.StringHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingAdapter extends InAppAdapter implements
                                         IabHelper.OnIabSetupFinishedListener, IabHelper.OnConsumeFinishedListener,
                                         IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Null until initAdapterModule succeeds and again after closeAdapterModule; queryInventory and
     * handleActivityResult assume it is set.
     */
    IabHelper helper;
    /**
     * Static, so prices fetched by one adapter instance stay visible to later instances and after
     * close; keyed by SKU and only ever added to.
     */
    static HashMap<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * The pending purchase: set from the startup inventory or from a successful purchase flow, and
     * cleared only after a successful consume.
     */
    Purchase purchase;

    @Override
    public boolean initAdapterModule() {
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            helper = new IabHelper(context, base64EncodedPublicKey);
            helper.enableDebugLogging(PetUtils.IS_DEV_MODE);

            // Setup finishes asynchronously in onIabSetupFinished, so returning true here only
            // means setup started.
            helper.startSetup(this);

        } catch(Throwable t) {
            // Any failure while creating or starting the helper leaves it null and reports false,
            // which InAppBilling turns into State.NotAvailable.
            helper = null;
            return false;
        }
        return true;
    }

    @Override
    public void closeAdapterModule() {
        try {
            if(helper == null) return;
            helper.dispose();
        } catch (Throwable t) {
        }
        finally {
            // Cleared in finally so the adapter is reset even if dispose throws.
            helper = null;
        }
    }

    @Override
    public void queryInventory(List<String> skus) {
        try {
            // An anonymous listener is used instead of this, so results land here rather than in
            // onQueryInventoryFinished below, and the pending purchase is left untouched.
            helper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                    // Only SKUs that came back with details are cached; any other SKU keeps its
                    // earlier entry.
                    if (inv != null) {
                        for (String sku : skus) {
                            SkuDetails dt = inv.getSkuDetails(sku);
                            if (dt != null) skuDetailsMap.put(sku, dt);
                        }
                    }
                    // Success is reported whenever an inventory came back, whatever the result
                    // code.
                    if(listener != null) listener.onInAppAdapterInventoryResult(GoogleBillingAdapter.this, inv != null);
                }
            });
        } catch(IabHelper.IabAsyncInProgressException e) {
            // A query already in progress is only logged, and the listener gets no callback.
            e.printStackTrace();
        }
    }

    @Override
    public void consumePurchase(Activity activity) {
        // With no pending purchase this is a no-op and the listener is not notified.
        if(purchase == null) return;

        try {
            helper.consumeAsync(purchase, this);
        } catch(Throwable t) {
            // On a synchronous failure the listener is told first, then the helper is rebuilt,
            // which starts setup and the inventory query again, and an error alert is shown.
            listener.onInAppAdapterConsumeResult(this, false);

            closeAdapterModule();
            initAdapterModule();

            Dialogs.showAlertOK((BaseActivity) activity, PetUtils.getResString(R.string.etc_alert_error_billing));
        }
    }

    @Override
    public void requestPurchase(Activity activity, String productId, String extraData, int reqCode) {
        try {
            // Without extraData the short overload is used; getPurchaseData later splits the
            // purchase's developer payload at its first comma.
            if(extraData == null)
                helper.launchPurchaseFlow(activity, productId, reqCode, this);
            else
                helper.launchPurchaseFlow(activity, productId, reqCode, this, extraData);
        } catch(Throwable t) {
            // Same recovery as consumePurchase: report failure, rebuild the helper, then alert.
            listener.onInAppAdapterPurchaseResult(this, false);

            closeAdapterModule();
            initAdapterModule();

            Dialogs.showAlertOK((BaseActivity) activity, PetUtils.getResString(R.string.etc_alert_error_billing));
        }
    }

    @Override
    public String getCurrentProductId() {
        if(purchase == null) return null;
        return purchase.getSku();
    }

    public boolean hasPurchase() {
        return purchase != null;
    }

    /**
     * Expects a pending purchase; InAppBilling checks hasPurchase before calling this.
     */
    public JSONObject getPurchaseData() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("itemId", purchase.getSku());
            jo.put("signedData", purchase.getOriginalJson());
            jo.put("signature", purchase.getSignature());
            // When the purchase has no order id, a generated "test_" plus current-milliseconds id
            // is stored under IAPOrderId and reused on later calls until a successful consume
            // removes it, so repeated submissions carry the same id.
            if(StringHelper.isEmpty(purchase.getOrderId())) {
                String orderId = PrefStore.getStrValue(AppState.getInstance().getContext(), "IAPOrderId", null);
                if(orderId == null) {
                    orderId = "test_" + System.currentTimeMillis();
                    PrefStore.setStrValue(AppState.getInstance().getContext(), "IAPOrderId", orderId);
                }

                jo.put("orderId", orderId);
            }
            else jo.put("orderId", purchase.getOrderId());

            String devPayload = purchase.getDeveloperPayload();
            // The payload "abc,hello, there" splits at its first comma into friendUid "abc" and
            // giftMessage "hello, there"; a payload without a comma adds neither key.
            if(devPayload != null && devPayload.contains(",")) {
                int commaPos = devPayload.indexOf(',');
                String friendId = devPayload.substring(0, commaPos);
                String giftMessage = devPayload.substring(commaPos + 1);
                jo.put("friendUid", friendId);
                jo.put("giftMessage", giftMessage);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the object is returned with whatever fields were
            // added before it.
            e.printStackTrace();
        }

        return jo;
    }

    public boolean handleActivityResult(int reqCode, int resultCode, Intent data) {
        return helper.handleActivityResult(reqCode, resultCode, data);
    }

    @Override
    public String getItemPrice(String productId) {
        if(skuDetailsMap == null) return null;

        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if(skuDetails == null) return null;
        return skuDetails.getPrice();
    }

    @Override
    public boolean hasItemPrice(String productId) {
        if(skuDetailsMap == null) return false;
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        return skuDetails != null;
    }


    @Override
    public String getItemPriceCurrency(String productId) {
        if(skuDetailsMap == null) return null;

        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if(skuDetails == null) return null;
        return skuDetails.getPriceCurrencyCode();
    }

    @Override
    public double getItemPriceDouble(String productId) {
        if(skuDetailsMap == null) return 0;

        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if(skuDetails == null) return 0;
        // Converts micros to units, so 1990000 micros becomes 1.99; an unknown product gives 0.
        return skuDetails.getPriceAmountMicros() / 1000000d;
    }

    // IAB Event Listeners
    @Override
    public void onIabSetupFinished(BillingResult result) {
        // A failed setup asks for a retry; a successful one goes on to the inventory query, and
        // Opened is reported only after that query.
        if(result.isFailure()) {
            if(listener != null) listener.onInAppAdapterInitResult(this, InAppBilling.State.NeedRetry);
            return;
        }

        try {
            // An error starting the query is swallowed, so no init result follows and InAppBilling
            // stays in Opening.
            helper.queryInventoryAsync(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "onQueryInventoryFinished : " + result);
        if(result.isFailure()) {
            if(listener != null) listener.onInAppAdapterInitResult(this, InAppBilling.State.NeedRetry);
            return;
        }

        // Only the first purchase in state 0 is kept even if there are several; if there is none,
        // purchase keeps its earlier value.
        List<Purchase> purchases = inv.getAllPurchases();
        int cnt = purchases.size();
        for(int i = 0; i < cnt; i++) {
            Purchase p = purchases.get(i);
            if(p.getPurchaseState() == 0 /* PURCHASED */ ) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "currentPurchase : " + p);
                purchase = p;
                break;
            }
        }
        // Opened is reported whether or not a pending purchase was found.
        if(listener != null) listener.onInAppAdapterInitResult(this, InAppBilling.State.Opened);
    }

    @Override
    public void onIabPurchaseFinished(BillingResult result, Purchase p) {
        if (result.isFailure()) {
            if (listener != null) listener.onInAppAdapterPurchaseResult(this, false);
            return;
        }

        // The new purchase replaces any pending one.
        purchase = p;
        if(listener != null) listener.onInAppAdapterPurchaseResult(this, true);
    }

    @Override
    public void onConsumeFinished(Purchase consumingPurchase, BillingResult result) {
        boolean success = result.isSuccess();

        if(listener != null) listener.onInAppAdapterConsumeResult(this, success);

        // A failed consume keeps the purchase and the stored order id, so a retry submits the same
        // id.
        if(success) {
            PrefStore.removeValue(AppState.getInstance().getContext(), "IAPOrderId");
            purchase = null;
        }
    }
}
