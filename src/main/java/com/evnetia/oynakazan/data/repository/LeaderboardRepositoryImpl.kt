/*
 * Fetches the leaderboard and turns it into a stream of ResponseState values. The stream starts
 * with Loading, then gives Success with the model or Error with the mapped error, and repeated
 * equal states are suppressed. Each result is logged through ApiLogHelper, using an ElapsedTimer
 * created per call.
 */
package com.evnetia.oynakazan.data.repository

import com.google.gson.Gson
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.datasource.ably.LeaderboardApi
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.LeaderboardResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.LeaderboardRepository
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class LeaderboardRepositoryImpl(
    private val leaderboardApiService: LeaderboardApi,
    private val gson: Gson,
    private val logger: AnalyticsTracker
) : LeaderboardRepository {

    /**
     * Works like the home fetch but without retries. The first failure becomes the Error state at
     * once.
     */
    override fun fetchLeaderboard(authorization: String): Observable<ResponseState<LeaderboardResponseModel>> {
        val timer = ElapsedTimer()
        return leaderboardApiService.getLeaderboard(authorization)
            .observeOn(Schedulers.io())
            .map<ResponseState<LeaderboardResponseModel>>(SuccessMapper)
            .doOnEach { notification ->
                ApiLogHelper.logApiRequest(
                    notification = notification,
                    logger = logger,
                    logDurationCalculator = timer,
                    apiName = "leaderboard"
                )
            }
            .onErrorReturn {
                // Errors pass through mapUnauthorized and then mapHttpError with Gson, so the
                // stream completes normally instead of failing.
                ResponseState.Error(it.mapUnauthorized().mapHttpError(gson))
            }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    /**
     * Named mapper that wraps each leaderboard model in Success. The map call uses it with an
     * explicit type argument, so the emitted type is ResponseState rather than Success.
     */
    private object SuccessMapper :
        Function<LeaderboardResponseModel, ResponseState.Success<LeaderboardResponseModel>>{
        override fun apply(t: LeaderboardResponseModel): ResponseState.Success<LeaderboardResponseModel> {
            return ResponseState.Success(t)
        }
    }
}
