// Stand-in for Inventory of the Play in-app billing v3 helper (see IabHelper): the products and purchases
// a query found; empty here.
package com.qualavik.mylittlepet.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    final HashMap<String, SkuDetails> skuMap = new HashMap<>();
    final HashMap<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }
}
