/*
 * Fetches server time as a list of Long values, with no Authorization header.
 */
package com.evnetia.oynakazan.data.datasource.ably

import io.reactivex.Observable
import retrofit2.http.GET

interface TimeApi {

  @GET("time")
  fun fetchServerTime(): Observable<MutableList<Long>>
}
