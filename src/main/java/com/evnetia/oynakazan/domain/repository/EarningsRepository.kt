package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel

import io.reactivex.n

interface EarningsRepository {
    /**
     * Each stored bank detail is nullable and must be checked before use.
     */
    fun getBankCode(): String?
    fun getAccountNumber(): String?
    fun getIban(): String?
    fun getCurrency(): String?

    fun requestWithdrawal(
        bankCode: String,
        bankName: String,
        accountHolderName: String,
        iban: String,
        amount: Long,
    ): n<ResponseState<String>>

    fun executeTransfer(
        transferId: String,
        model: BankTransferModel,
        amount: Long,
    ): n<ResponseState<String>>
}
