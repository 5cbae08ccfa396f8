/*
 * Declares the listener that billing code uses to report purchase updates, verification, checks,
 * restores, consumption, loaded purchases, errors and loading state back to its caller.
 */
package com.evnetia.oynakazan.presentation.billing

import com.android.billingclient.api.Purchase
import com.evnetia.oynakazan.presentation.billing.model.PurchaseModel

interface BillingCallbacks {

    fun onPurchaseUpdated(purchase: PurchaseModel)

    fun onPurchaseVerified(result: Triple<Boolean, Int, Boolean>)

    fun onPurchaseChecked(result: Triple<Boolean, Int, Boolean>)

    fun onPurchasesRestored(result: Triple<Boolean, Int, Boolean>)

    fun onPurchaseConsumed(purchase: PurchaseModel)

    /**
     * Despite the parameter name, this receives Purchase objects, not product details.
     */
    fun onSkuDetailsLoaded(skuDetails: List<Purchase>)

    fun onError(error: Triple<Boolean, String, Boolean>)

    fun setLoading(isLoading: Boolean)
}
