/*
 * Maps a phone-based cash-out reply to a success state that holds only its message;
 * requestWithdrawal maps each API reply through it.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.earnings.EarningsResponseModel
import io.reactivex.functions.Function

internal object ParamTransferMapper : Function<EarningsResponseModel, ResponseState.Success<String>> {
    override fun apply(it: EarningsResponseModel): ResponseState.Success<String> =
        ResponseState.Success(it.message)
}
