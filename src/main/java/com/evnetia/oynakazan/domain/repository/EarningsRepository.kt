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

    fun requestWithdrawal(
        bankCode: String,
        bankName: String,
        accountHolderName: String,
        iban: String?,
        amount: Long,
    ): Observable<ResponseState<String>>

    fun executeTransfer(
        transferId: String,
        model: BankTransferModel,
        amount: Long,
    ): Observable<ResponseState<String>>
}
