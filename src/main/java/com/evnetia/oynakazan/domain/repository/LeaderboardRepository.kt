package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.LeaderboardResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState

import io.reactivex.Observable

/**
 * Domain-layer port for leaderboard data.
 */
interface LeaderboardRepository {
  /**
   * Needs only the bearer token, not the contest id the contest fetches take.
   */
  fun fetchLeaderboard(authorization: String): Observable<ResponseState<LeaderboardResponseModel>>
}
