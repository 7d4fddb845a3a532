/*
 * Singleton front end that owns one store adapter at a time, tracks its State and turns adapter
 * callbacks into EventDispatcher events: 2 for state changes, 3 for purchase, 4 for consume and 5
 * for inventory results. init closes any previous adapter, records a session number and creates
 * the adapter for the chosen store; close with a session number acts only if that number matches.
 * Most calls return a neutral value when no adapter exists, and item prices are remembered in a
 * static map so a last known price can still be shown.
 */
package com.qualavik.mylittlepet.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.facebook.appevents.AppEventsLogger;

import app.command.EventDispatcher;
import util.Logger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InAppBilling implements InAppAdapter.Listener {
    public static enum Store {
        Google,
    }

    /**
     * Opening while setup runs, NeedRetry when setup or the startup inventory query fails, Opened
     * once inventory is read, NotAvailable when the adapter cannot start.
     */
    public static enum State {
        Closed,
        Opening,
        NeedRetry,
        Opened,
        NotAvailable,
    }

    Store store;
    State state = State.Closed;
    /**
     * Identifies the current init so that close requests from an earlier one are ignored; reset to
     * 0 by close.
     */
    int session;

    InAppAdapter adapter;

    // Singleton implementation
    static InAppBilling instance;

    public static InAppBilling getInstance() {
        if(instance == null) {
            instance = new InAppBilling();
        }
        return instance;
    }

    void setState(State state) {
        // Repeated states are dropped, so an event goes out only on an actual change.
        if(this.state == state) return;
        this.state = state;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "InAppState : " + state.toString());

        EventDispatcher.getInstance().dispatchEvent(2, state);
    }

    public void close(int expectedSession) {
        // -1 closes unconditionally; any other value closes only on a match, so with session 7,
        // close(6) does nothing.
        if((expectedSession != -1) && (expectedSession != session))
            return;

        session = 0;
        if (adapter != null) {
            adapter.close();
            adapter = null;
            if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "InAppState : Closed");
        }
        // Assigned directly rather than through setState, so closing dispatches no state event.
        state = State.Closed;
    }

    public void init(Context context, Store store, int session) {
        // Closing with -1 drops any adapter left from a previous init, whatever its session.
        close(-1);
        this.store = store;
        this.session = session;

        switch (store) {
            case Google:
                adapter = new GoogleBillingAdapter();
                break;
        }

        // false means the adapter could not start; true only means setup began, and the final
        // state arrives later through onInAppAdapterInitResult.
        if(!adapter.init(context, this)) {
            setState(State.NotAvailable);
        } else {
            setState(State.Opening);
        }
    }

    public void queryInventory(List<String> skus) {
        // Unlike the other calls there is no adapter check here, so this must follow init.
        adapter.queryInventory(skus);
    }

    public void consumePurchase(Activity activity) {
        if(adapter == null) return;
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "consumePurchase");
        adapter.consumePurchase(activity);
    }

    public boolean requestPurchase(Activity activity, String productId, String extraData, int reqCode) {
        if(adapter == null) return false;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "requestPurchase - productId : " + productId + ", reqCode : " + reqCode + ", extraData : " + extraData);
        adapter.requestPurchase(activity, productId, extraData, reqCode);
        return true;
    }

    public JSONObject getPurchaseData() {
        // Returns null unless an adapter has a pending purchase.
        if(adapter == null || !adapter.hasPurchase()) return null;

        return adapter.getPurchaseData();
    }

    public String getCurrentProductId() {
        if(adapter == null) return null;

        return adapter.getCurrentProductId();
    }

    public String getItemPriceCurrency(String productId) {
        // Returns "" with no adapter, but null when the adapter has no details for the product.
        if(adapter == null) return "";
        return adapter.getItemPriceCurrency(productId);
    }

    public double getItemPriceDouble(String productId) {
        if(adapter == null) return 0;
        return adapter.getItemPriceDouble(productId);
    }

    static HashMap<String, String> prices = new HashMap<String, String>();
    public String getItemPrice(String productId) {
        // Fresh prices refresh the static cache. When the adapter has no details, the last cached
        // price is used, then a no-price text from resources; if details exist but carry a null
        // price, null is returned with no fallback.
        if(hasItemPrice(productId)) {
            String price = adapter.getItemPrice(productId);
            if (price != null) prices.put(productId, price);
            return price;
        }

        String price = prices.get(productId);
        if(price == null) price = PetUtils.getResString(R.string.store_ui_no_price_info);

        return price;
    }

    public boolean hasItemPrice(String productId) {
        if(adapter == null) return false;
        return adapter.hasItemPrice(productId);
    }

    public State getState() {
        return state;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(adapter == null) return false;
        return adapter.handleActivityResult(requestCode, resultCode, data);
    }

    // 리스너 관련 구현
    @Override
    public void onInAppAdapterInitResult(InAppAdapter adapter, InAppBilling.State state) {
        setState(state);
    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Purchase Result : " + success);

        // The event is dispatched before the analytics step, so errors there cannot suppress it.
        EventDispatcher.getInstance().dispatchEvent(3, success);

        try {
            // Analytics run on failed purchases too, using the current product; any error, such as
            // a null or unknown currency code from Currency.getInstance, is swallowed.
            String productId = adapter.getCurrentProductId();
            double price = adapter.getItemPriceDouble(productId);
            String currency = adapter.getItemPriceCurrency(productId);

            Context context = AppState.getInstance().getContext();
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            BigDecimal bigPrice = BigDecimal.valueOf(price);
            Currency currencyObj = Currency.getInstance(currency);
            logger.logPurchase(bigPrice, currencyObj);
        } catch(Throwable t) {
        }
    }

    @Override
    public void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Consume Result : " + success);
        // Consume outcome forwarded as event 4 with its success flag.
        EventDispatcher.getInstance().dispatchEvent(4, success);
    }

    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "Inventory Result : " + success);
        // Inventory outcome forwarded as event 5 with its success flag.
        EventDispatcher.getInstance().dispatchEvent(5, success);
    }
}
