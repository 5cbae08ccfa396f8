/*
 * Retrofit declaration for fetching the leaderboard with a GET that carries only the Authorization
 * header.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.model.LeaderboardResponseModel
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header

interface LeaderboardApi {
    @GET("leaderboard")
    fun getLeaderboard(@Header("Authorization") authorization: String): Observable<LeaderboardResponseModel>
}
