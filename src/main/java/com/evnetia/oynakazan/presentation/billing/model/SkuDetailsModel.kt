/*
 * Pairs a product id with its product type string.
 */
package com.evnetia.oynakazan.presentation.billing.model

data class SkuDetailsModel(val productId: String, val type: String)
