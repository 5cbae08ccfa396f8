/*
 * Declares the earnings contract: synchronous getters for stored payout details, and two
 * authorized payout calls that each emit a ResponseState-wrapped String.
 */
package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel

import io.reactivex.Observable

interface EarningsRepository {
    /**
     * Each stored detail is a String, empty when it was never stored.
     */
    fun getIban(): String
    fun getFullName(): String
    fun getCountryCode(): String
    fun getPhone(): String

    /**
     * Only name is nullable, and amount is a Long, so callers pass a whole-number value.
     */
    fun requestWithdrawal(
        authorization: String,
        countryCode: String,
        phone: String,
        name: String?,
        amount: Long,
    ): Observable<ResponseState<String>>

    fun executeTransfer(
        authorization: String,
        model: BankTransferModel,
        amount: Long,
    ): Observable<ResponseState<String>>
}
