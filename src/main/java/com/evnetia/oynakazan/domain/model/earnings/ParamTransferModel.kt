/*
 * Holds a phone number and an optional, string-typed amount for a transfer.
 */
package com.evnetia.oynakazan.domain.model.earnings

data class ParamTransferModel(
    val phone: String,
    val amount: String?
)
