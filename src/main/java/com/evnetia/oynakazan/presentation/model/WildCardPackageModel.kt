/*
 * Bundles a wildcard type and amount with price, currency, discount and productId strings.
 */
package com.evnetia.oynakazan.presentation.model

class WildCardPackageModel(
     val amount: Int,
     val price: String,
     val currency: String,
     val type: WildCardType,
     val discount: String,
     val productId: String,
)
