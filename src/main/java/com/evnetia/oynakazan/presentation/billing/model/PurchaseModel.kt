/*
 * Holds the product id, order id and purchase token of a Play Billing Purchase; factory copies
 * these three fields from the Purchase.
 */
package com.evnetia.oynakazan.presentation.billing.model

import com.android.billingclient.api.Purchase

data class PurchaseModel(
    val productId: String,
    val orderId: String,
    val purchaseToken: String
) {

    companion object {
        fun factory(purchase: Purchase) = PurchaseModel(
            productId = purchase.sku,
            orderId = purchase.orderId,
            purchaseToken = purchase.purchaseToken
        )
    }
}
