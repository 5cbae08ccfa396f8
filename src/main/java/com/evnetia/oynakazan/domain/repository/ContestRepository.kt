package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel

import io.reactivex.n

interface ContestRepository {

    fun getContestId(): String

    /**
     * All three fetches are keyed by the same contestId and userId pair.
     */
    fun fetchContest(
        contestId: String,
        userId: String,
    ): n<ResponseState<ContestResponseModel>>

    fun fetchContestPresence(
        contestId: String,
        userId: String,
    ): n<ResponseState<ContestPresenceModel>>

    fun fetchQuestions(
        contestId: String,
        userId: String,
    ): n<ResponseState<List<ContestQuestionItem>>>
}
