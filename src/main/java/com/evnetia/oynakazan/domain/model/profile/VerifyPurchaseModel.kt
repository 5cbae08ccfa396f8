/*
 * Data class with value equality over product, transaction, token and platform strings for
 * purchase verification.
 */
package com.evnetia.oynakazan.domain.model.profile

data class VerifyPurchaseModel(val productId: String, val transactionId: String, val purchaseToken: String, val platform: String)
