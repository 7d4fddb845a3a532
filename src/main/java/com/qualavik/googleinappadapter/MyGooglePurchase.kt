package com.qualavik.googleinappadapter

import com.android.billingclient.api.Purchase
import com.qualavik.appframework.billing.MyPurchase
import org.json.JSONException
import org.json.JSONObject

class MyGooglePurchase(private val purchase: Purchase): MyPurchase {
    private val jsonData : JSONObject = JSONObject()
    
    init {
        try {
            // Only the first product is recorded, matching productId below.
            jsonData.put("itemId", purchase.products[0])
            jsonData.put("signedData", purchase.originalJson)
            jsonData.put("signature", purchase.signature)
            val orderId = purchase.orderId ?: ""
            if (orderId.isNotEmpty()) {
                jsonData.put("orderId", orderId)
            }
            // 친구 ID, 메시지 추출
            purchase.accountIdentifiers?.obfuscatedAccountId?.let{ accountId ->
                if(accountId.contains(",")) {
                    // For example, "42,Happy birthday" gives friendUid "42" and giftMessage "Happy
                    // birthday". With "a,b,c", the text after the second comma is not kept.
                    val parts = accountId.split(",")
                    jsonData.put("friendUid", parts[0])
                    jsonData.put("giftMessage", parts[1])
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override val productId : String
        get() = purchase.products[0]

    override val purchaseTime : Long
        get() = purchase.purchaseTime

    override val orderId : String
        get() = purchase.orderId ?: ""

    override val purchaseData : JSONObject
        get() = jsonData

    override val purchaseToken : String
        get() = purchase.purchaseToken

    /**
     * Stays true until the purchase has been acknowledged.
     */
    override val needAcknowledge : Boolean
        get() = !purchase.isAcknowledged
}
