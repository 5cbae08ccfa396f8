// Stand-in for the listener interfaces of the Google Play Billing Library 1.x (com.android.billingclient.api),
// not the real library: BillingClientStateListener, PurchasesUpdatedListener, ConsumeResponseListener,
// PurchaseHistoryResponseListener, with the 1.x signatures (response code as Int).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(@BillingClient.BillingResponse responseCode: Int)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(@BillingClient.BillingResponse responseCode: Int, purchases: MutableList<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(@BillingClient.BillingResponse responseCode: Int, purchaseToken: String)
}

/**
 * This is a plain Kotlin interface, so a lambda is not accepted, unlike the library's one-method
 * Java interface.
 */
interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(@BillingClient.BillingResponse responseCode: Int, purchasesList: MutableList<Purchase>?)
}
