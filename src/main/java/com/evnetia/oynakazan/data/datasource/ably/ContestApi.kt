/*
 * Retrofit declarations for contest calls: joining a contest and reading its presence, both keyed
 * by contestId in the path, plus fetching a question list from a caller-given URL. Each call
 * carries a caller-supplied Authorization header.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Url

interface ContestApi {

  /**
   * Joining is a GET; Retrofit URL-encodes contestId into the path segment.
   */
  @GET("contest/join/{contestId}")
  fun joinContest(@Header("Authorization") authorization: String,
		  @Path("contestId") contestId: String): Observable<ContestResponseModel>

  @GET("contest/{contestId}/presence")
  fun getContestPresence(@Header("Authorization") authorization: String,
			 @Path("contestId") contestId: String): Observable<ContestPresenceModel>

  /**
   * No path on the annotation: url replaces the base URL if absolute, or resolves against it
   * if relative.
   */
  @GET
  fun getContestQuestions(@Header("Authorization") authorization: String,
			  @Url url: String): Observable<MutableList<ContestQuestionItem>>
}
