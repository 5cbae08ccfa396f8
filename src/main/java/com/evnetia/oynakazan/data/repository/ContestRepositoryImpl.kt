/*
 * Makes contest API calls and exposes each one as an RxJava stream of ResponseState values. All
 * three fetch methods build the same pipeline: the API call is retried through RetryPolicy with
 * its own predicate, subscribed on the io scheduler, wrapped in a success state by a mapper
 * object, logged through ApiLogHelper, turned into an Error state on failure, and prefixed with
 * Loading. A subscriber therefore sees Loading first, then Success or Error, and the stream does
 * not end with an error. The stored contest id is only read here.
 */
package com.evnetia.oynakazan.data.repository

import android.content.SharedPreferences
import com.google.gson.Gson
import com.evnetia.oynakazan.data.datasource.ably.ContestApi
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.ContestRepository
import com.evnetia.oynakazan.presentation.util.RetryPolicy
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ContestRepositoryImpl(
    private val contestApiService: ContestApi,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val logger: AnalyticsTracker
) : ContestRepository {

    override fun fetchContest(
        authorization: String,
        contestId: String
    ): Observable<ResponseState<ContestResponseModel>> {
        // The timer is created when the method is called, not when the stream is subscribed. Every
        // notification, including those that follow retries, is logged against this same timer.
        val timer = ElapsedTimer()
        // Operator order matters here. retryWhen sits above subscribeOn, so each resubscription
        // calls the API again. doOnEach sits above onErrorReturn, so the raw error is logged
        // before it becomes an Error state. startWith comes last, so Loading is emitted before the
        // request starts. JoinRetryPredicate returns false for errors that map to
        // MessageErrorException, so those errors are not retried.
        val response: Observable<ResponseState<ContestResponseModel>> =
            contestApiService.joinContest(authorization, contestId)
                .retryWhen(
                    RetryPolicy(
                        3,
                        2,
                        TimeUnit.SECONDS,
                        JoinRetryPredicate
                    )
                )
                .subscribeOn(Schedulers.io())
                .map<ResponseState<ContestResponseModel>>(JoinResponseMapper)
                .doOnEach { result ->
                    ApiLogHelper.logApiRequest(
                        result,
                        logger,
                        timer,
                        "contest_join"
                    )
                }
                .onErrorReturn { ResponseState.Error<ContestResponseModel>(it.mapUnauthorized().mapHttpError(gson)) }
                .startWith(ResponseState.Loading())
        // The dedupe is applied after startWith, so it also sees the Loading item.
        return response.distinctResponseUntilChanged()
    }

    override fun fetchContestPresence(
        authorization: String,
        contestId: String
    ): Observable<ResponseState<ContestPresenceModel>> {
        val timer = ElapsedTimer()
        // This is the same pipeline as fetchContest, but with different RetryPolicy arguments,
        // PresenceRetryPredicate and the log name contest_presence.
        val response: Observable<ResponseState<ContestPresenceModel>> =
            contestApiService.getContestPresence(authorization, contestId)
                .retryWhen(
                    RetryPolicy(
                        2,
                        2,
                        TimeUnit.SECONDS,
                        PresenceRetryPredicate
                    )
                )
                .subscribeOn(Schedulers.io())
                .map<ResponseState<ContestPresenceModel>>(PresenceMapper)
                .doOnEach { result ->
                    ApiLogHelper.logApiRequest(
                        result,
                        logger,
                        timer,
                        "contest_presence"
                    )
                }
                .onErrorReturn { ResponseState.Error<ContestPresenceModel>(it.mapUnauthorized().mapHttpError(gson)) }
                .startWith(ResponseState.Loading())
        return response.distinctResponseUntilChanged()
    }

    override fun fetchQuestions(
        authorization: String,
        fullUrl: String
    ): Observable<ResponseState<List<ContestQuestionItem>>> {
        val timer = ElapsedTimer()
        // fullUrl is passed straight to getContestQuestions. The stream is logged as fetch_preset
        // and uses FetchPresetRetryPredicate.
        val response: Observable<ResponseState<List<ContestQuestionItem>>> =
            contestApiService.getContestQuestions(authorization, fullUrl)
                .retryWhen(
                    RetryPolicy(
                        2,
                        2,
                        TimeUnit.SECONDS,
                        FetchPresetRetryPredicate
                    )
                )
                .subscribeOn(Schedulers.io())
                .map<ResponseState<List<ContestQuestionItem>>>(QuestionListMapper)
                .doOnEach { result ->
                    ApiLogHelper.logApiRequest(
                        result,
                        logger,
                        timer,
                        "fetch_preset"
                    )
                }
                .onErrorReturn { ResponseState.Error<List<ContestQuestionItem>>(it.mapUnauthorized().mapHttpError(gson)) }
                .startWith(ResponseState.Loading())
        return response.distinctResponseUntilChanged()
    }

    /**
     * Nothing in this class writes last_contest_id. When the key is missing, this returns an empty
     * string, and orEmpty also turns a null result into an empty string.
     */
    override fun getContestId(): String =
        sharedPreferences.getString("last_contest_id", "").orEmpty()

}
