// Stand-in for the Google Play Billing Library 1.x SkuDetails (com.android.billingclient.api.SkuDetails),
// not the real library: a product read from its JSON ("productId", "type").
package com.android.billingclient.api

import org.json.JSONException
import org.json.JSONObject

/**
 * Unlike the library's class, this offers no price, title or description.
 */
class SkuDetails @Throws(JSONException::class) constructor(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val sku: String
        get() = json.optString("productId")

    val type: String
        get() = json.optString("type")
}
