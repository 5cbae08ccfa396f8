/*
 * Holds an IBAN, a holder name and an optional, string-typed amount for a bank transfer.
 */
package com.evnetia.oynakazan.domain.model.earnings

data class BankTransferModel(
    val iban: String,
    val fullName: String,
    val amount: String?
)
