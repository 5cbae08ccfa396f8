// Stand-in for the Google Play Billing Library 1.x Purchase (com.android.billingclient.api.Purchase), not
// the real library: a purchase read from its JSON, with the members the app calls.
package com.android.billingclient.api

import org.json.JSONException
import org.json.JSONObject

/**
 * No signature is taken here, unlike the library's constructor, which also takes the purchase's
 * signature.
 */
class Purchase @Throws(JSONException::class) constructor(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val orderId: String
        get() = json.optString("orderId")

    val sku: String
        get() = json.optString("productId")

    val purchaseToken: String
        get() = json.optString("token", json.optString("purchaseToken"))

    override fun toString(): String = "Purchase. Json: $originalJson"

    /** Result of BillingClient.queryPurchases. */
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}
