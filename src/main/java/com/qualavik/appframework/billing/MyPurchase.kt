/*
 * Read-only view of one purchase: product, order, time, token, acknowledgement flag and raw JSON.
 */
package com.qualavik.appframework.billing

import org.json.JSONObject

interface MyPurchase {
    val productId: String
    val orderId: String
    val purchaseTime: Long
    val needAcknowledge: Boolean
    val purchaseToken: String
    val purchaseData: JSONObject
}
