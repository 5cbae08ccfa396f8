/*
 * Wraps a contest join reply unchanged in a success state; fetchContest uses it as the map step
 * after its retries.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import io.reactivex.functions.Function

internal object JoinResponseMapper : Function<ContestResponseModel, ResponseState.Success<ContestResponseModel>> {
    override fun apply(it: ContestResponseModel): ResponseState.Success<ContestResponseModel> =
        ResponseState.Success(it)
}
