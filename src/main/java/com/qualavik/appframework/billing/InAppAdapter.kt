/*
 * Declares the contract for an in-app billing backend. Callers initialize it with a key string and
 * optional listener, query inventory for product and subscription ids, start purchases or
 * subscriptions from an Activity, then look up names, prices and owned purchases synchronously.
 * Asynchronous results come back through InAppRequestResultListener.
 */
package com.qualavik.appframework.billing

import android.app.Activity
import android.content.Context

interface InAppAdapter {
    fun initAdapter(activity: Context, keyString: String, listener: InAppRequestResultListener?)

    fun queryInventory(productIds: List<String>?, subIds: List<String>?, listener: InAppRequestResultListener)

    fun requestPurchase(activity: Activity, itemId: String, developerPayload: String?, listener: InAppRequestResultListener)
    fun requestSubscription(activity: Activity, itemId: String, developerPayload: String?, listener: InAppRequestResultListener)
    /**
     * Consume and acknowledge pick a purchase by integer index, not by product id;
     * getIndexOfPurchase maps a product id to such an Int.
     */
    fun consumePurchase(purchaseIndex: Int, listener: InAppRequestResultListener)
    fun acknowledgePurchase(purchaseIndex: Int, listener: InAppRequestResultListener)

    fun hasPurchase(itemId: String): Boolean
    fun hasPurchase(itemIds: Array<String>): Boolean
    fun hasItemPrice(productId: String): Boolean

    fun getItemName(productId: String): String?
    fun getItemPriceCurrency(productId: String): String?
    fun getItemPrice(productId: String): String?
    fun getItemPriceDouble(productId: String): Double
    fun getIndexOfPurchase(productId: String): Int
    fun getPurchaseDate(productId: String): Long


    val myPurchases: List<MyPurchase>

    fun closeAdapter()
}
