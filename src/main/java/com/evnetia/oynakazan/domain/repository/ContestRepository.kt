/*
 * Declares the contest data contract: a stored contest id and three token-authorized fetches, each
 * of which wraps its result in ResponseState and emits it through an RxJava Observable.
 */
package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel

import io.reactivex.Observable

interface ContestRepository {

    fun getContestId(): String

    /**
     * All three fetches take the bearer token first.
     */
    fun fetchContest(
        token: String,
        contestId: String,
    ): Observable<ResponseState<ContestResponseModel>>

    fun fetchContestPresence(
        token: String,
        contestId: String,
    ): Observable<ResponseState<ContestPresenceModel>>

    /**
     * Questions are fetched from a URL the caller supplies, not looked up by contest id.
     */
    fun fetchQuestions(
        token: String,
        url: String,
    ): Observable<ResponseState<List<ContestQuestionItem>>>
}
