/*
 * Wraps a contest presence reply unchanged in a success state, so fetchContestPresence can emit it
 * alongside Loading and Error states.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel
import io.reactivex.functions.Function

internal object PresenceMapper : Function<ContestPresenceModel, ResponseState.Success<ContestPresenceModel>> {
    override fun apply(it: ContestPresenceModel): ResponseState.Success<ContestPresenceModel> =
        ResponseState.Success(it)
}
